/*
 * Lets the user pick one test package for the sample held in Application's current-sample slot,
 * then either submit it to the server or open the review screen. Packages are loaded off the main
 * thread into a list whose first row is a crop-name title. Either action may first go through an
 * inline form that saves a copy of the sample as a reusable profile. Both actions need fine
 * location permission, which fills the sample's coordinates; when it is missing it is requested,
 * and the action field tells onRequestPermissionsResult which action to resume. Submission runs in
 * a background task and returns home on success.
 */
package welrino.com.planttissueplus;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import welrino.com.planttissueplus.api.ApiManager;
import welrino.com.planttissueplus.app.Application;
import welrino.com.planttissueplus.model.AbstractFragment;
import welrino.com.planttissueplus.model.Error;
import welrino.com.planttissueplus.model.Package;
import welrino.com.planttissueplus.model.Profile;
import welrino.com.planttissueplus.model.Response;
import welrino.com.planttissueplus.model.Sample;

public class TestsFragment extends AbstractFragment
{

    public static final String TESTS = "Tests";

    private View buttonSubmit;
    private View buttonReview;
    private ListView list;
    private ArrayAdapter<Package> packageArrayAdapter;
    private CheckBox saveAsProfile;
    private View layoutProfile;
    private EditText textProfileName;
    private View buttonProfileSubmit;
    private View submitProgress;
    private ApiManager apiManager;

    /**
     * Pending action to resume after the permission prompt: -1 before any click, 1 for submit, 2
     * for review; each button sets it before anything can ask for permission.
     */
    private int action = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_test_selection, container, false);
        setupHeader(view.findViewById(R.id.headerRoot));

        buttonSubmit = view.findViewById(R.id.buttonSubmit);
        buttonReview = view.findViewById(R.id.buttonReview);
        list = view.findViewById(R.id.list);
        saveAsProfile = view.findViewById(R.id.checkboxProfile);
        layoutProfile = view.findViewById(R.id.layoutProfile);
        textProfileName = view.findViewById(R.id.textProfileName);
        buttonProfileSubmit = view.findViewById(R.id.buttonProfileSubmit);
        submitProgress = view.findViewById(R.id.submitProgress);

        // When the current sample came in as a Profile, the box is shown ticked and the user
        // cannot switch it off.
        if(Application.getCurrentSample() instanceof Profile)
        {
            saveAsProfile.setChecked(true);
            saveAsProfile.setEnabled(false);
        }

        // Shifts every package down one row so row 0 can hold the crop title: getCount adds one,
        // getItem subtracts one and getPosition adds one. With three packages the list has four
        // rows, and row 1 shows package index 0.
        packageArrayAdapter = new ArrayAdapter<Package>(getContext(), R.layout.list_item_package)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view;
                // Row 0 is built without calling getItem, since it holds no package.
                if(position == 0)
                {
                    view = getActivity().getLayoutInflater().inflate(R.layout.list_item_title, parent, false);
                    ((TextView) view.findViewById(R.id.textTitle)).setText(Application.getCurrentSample().getCropName());
                }
                else
                {
                    // A fresh view is inflated for every row, with no reuse of convertView, so
                    // each row's checkbox starts unchecked and gets its own listener.
                    view = getActivity().getLayoutInflater().inflate(R.layout.list_item_package, parent, false);
                    final CheckBox box = view.findViewById(R.id.checkboxProfile);
                    TextView text = view.findViewById(R.id.textName);
                    final Package pkg = getItem(position);

                    text.setText(pkg.getDescription());

                    // The box is ticked before the listener below is attached, so this initial
                    // state does not write back to the sample.
                    if (pkg.getId().equals(Application.getCurrentSample().getPackageID()))
                        box.setChecked(true);


                    box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                        {
                            // Ticking stores this package's id on the current sample; unticking
                            // clears it to null, which the submit check then rejects.
                            // notifyDataSetChanged rebuilds every row, so only the package
                            // matching the stored id stays ticked when another is chosen.
                            if(isChecked)
                            {
                                Application.getCurrentSample().setPackageID(pkg.getId());
                            }
                            else
                            {
                                Application.getCurrentSample().setPackageID(null);
                            }
                            notifyDataSetChanged();
                        }
                    });
                }

                return view;
            }

            @Override
            public int getCount()
            {
                return super.getCount() + 1;
            }

            @Override
            public int getPosition(@Nullable Package item)
            {
                return super.getPosition(item) + 1;
            }

            @Nullable
            @Override
            public Package getItem(int position)
            {
                return super.getItem(position - 1);
            }
        };
        list.setAdapter(packageArrayAdapter);


        apiManager = new ApiManager(getActivity());

        AsyncTask<Void, Void, List<Package>> packageTask = new AsyncTask<Void, Void, List<Package>>()
        {
            @Override
            protected List<Package> doInBackground(Void... voids)
            {
                return apiManager.getLocalPackages();
            }

            @Override
            protected void onPostExecute(List<Package> packages)
            {
                // The fragment may have been detached while the load ran; the adapter is refilled
                // only while it is still attached to an activity.
                if(getActivity() != null)
                {
                    packageArrayAdapter.clear();
                    packageArrayAdapter.addAll(packages);
                }
            }
        };

        packageTask.execute();

        setListeners();
        return view;
    }

    private void setListeners()
    {
        buttonSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                action = 1;

                // The id must be present and not negative; a null or negative id counts as no
                // package chosen.
                if (Application.getCurrentSample().getPackageID() == null || Application.getCurrentSample().getPackageID() < 0)
                {
                    Toast.makeText(getActivity(), "You must select a package.", Toast.LENGTH_LONG).show();
                    return;
                }

                // When the profile box is ticked for an ordinary sample, this click only opens the
                // profile form; the form's own button saves the profile and then calls
                // sendAndContinue.
                if(saveAsProfile.isChecked() && !(Application.getCurrentSample() instanceof Profile))
                {
                    saveAsProfile(false);
                    return;
                }

                sendAndContinue();
            }
        });

        buttonReview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                action = 2;
                doReview();
            }
        });
    }

    private void doReview()
    {
        // A profile's box is forced on, but it is not saved again.
        if(saveAsProfile.isChecked() && !(Application.getCurrentSample() instanceof Profile))
        {
            saveAsProfile(true);
            return;
        }

        // setLatLong returns false when it has just asked for permission; the review then opens
        // from onRequestPermissionsResult instead.
        if (setLatLong(Application.getCurrentSample()))
            mainActivity.replaceFragment(new ReviewFragment(), true, false, FragmentTransaction.TRANSIT_UNSET, ReviewFragment.REVIEW);
    }

    private void sendAndContinue()
    {
        // Same early exit as review: a missing permission triggers the prompt, and sendAndContinue
        // runs again from onRequestPermissionsResult when action is 1.
        if(!setLatLong(Application.getCurrentSample()))
            return;

        // Blocks a second submit, from either button, while the request runs; re-enabled in
        // onPostExecute on every outcome.
        buttonSubmit.setEnabled(false);
        buttonProfileSubmit.setEnabled(false);
        submitProgress.setVisibility(View.VISIBLE);

        AsyncTask<Void, Void, Response<Sample>> submitTask = new AsyncTask<Void, Void, Response<Sample>>()
        {
            @Override
            protected Response<Sample> doInBackground(Void... voids)
            {
                Sample sample = Application.getCurrentSample();
                Response<Sample> response;
                // Any exception from the API call becomes a failed Response with error code
                // UNKNOWN and the exception's message, so onPostExecute sees one shape for every
                // outcome.
                try
                {
                    response = apiManager.submitSample(sample);
                }
                catch(Exception e)
                {
                    Log.d("SUBMIT", e.getMessage(), e);
                    Error error = new Error();
                    error.setErrorMessage(e.getMessage());
                    error.setErrCode("UNKNOWN");
                    response = new Response<>(error);
                }
                return response;
            }

            @Override
            protected void onPostExecute(Response<Sample> response)
            {
                submitProgress.setVisibility(View.GONE);
                buttonSubmit.setEnabled(true);
                buttonProfileSubmit.setEnabled(true);
                // On success the barcode is shown and the app returns to the home screen.
                if (response != null && response.success() && getActivity() != null) {
                    if (TestsFragment.this.getActivity() != null) {
                        Toast.makeText(TestsFragment.this.getActivity(), Application.getCurrentSample().getBarcode() +  " submitted.", Toast.LENGTH_LONG).show();
                    }

                    mainActivity.popToHome();
                } else {
                    // This fallback text is kept only when the response carries no error object.
                    String message = "Unknown error.";
                    if (response != null && response.getError() != null) {
                        message = response.getError().getErrorMessage();
                    }

                    if (getActivity() != null && (response == null || response.success() == false)) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }

                    // A NOT_ONLINE error still returns home after its message; any other error
                    // keeps this screen open so the user can try again.
                    if (response != null && response.getError() != null && "NOT_ONLINE".equals(response.getError().getErrCode())) {
                        mainActivity.popToHome();
                    }
                }
            }
        };

        submitTask.execute();
    }

    /**
     * Returns true whenever fine location permission is granted, even if there is no last known
     * GPS fix; in that case the sample keeps whatever coordinates it had. Coordinates are stored
     * as decimal strings on Application's current sample. Returns false after requesting the
     * permission, so callers must stop and wait for the result.
     */
    private boolean setLatLong(Sample sample)
    {
        double dLongitude;
        double dLatitude;
        // MUST HAVE LOCATION SERVICES TURNED ON ON THE DEVICE AND HAVE LOCATION PERMISSIONS TO THE APP
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {   //  LOCATION ACCESS AVAILABLE
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // Only the cached GPS fix is used; no new location request is made, so the value may
            // be old or absent.
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null)
            {   //  LAST KNOWN LOCATION FOUND
                dLongitude = location.getLongitude();
                dLatitude = location.getLatitude();
                Application.getCurrentSample().setLatitude(Double.toString(dLatitude));
                Application.getCurrentSample().setLongitude(Double.toString(dLongitude));
            }

            return true;
        }

        // The system dialog is requested each time, with a word on why once it was denied.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION))
            Toast.makeText(getActivity(), "Location permission is needed to record where the sample was taken.", Toast.LENGTH_LONG).show();

        // Request code 2 is the case handled in onRequestPermissionsResult.
        requestPermissions(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                2);

        return false;
    }


    /**
     * Reveals the profile form and binds its submit button; review chooses what follows the save,
     * false going on to submission and true to the review screen.
     */
    private void saveAsProfile(final Boolean review)
    {
        if(Application.getCurrentSample() instanceof Profile)
            return;

        layoutProfile.setVisibility(View.VISIBLE);
        // Setting the listener again on a later call replaces the earlier one, so the latest
        // review value wins.
        buttonProfileSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Sample sample = Application.getCurrentSample();

                // Each press builds a new Profile, named from the text box, from the current
                // sample's grower, farm, field, crop, package, growth stage and description
                // fields; fields not set here, such as the barcode and coordinates, are not
                // carried over.
                Profile profile = new Profile();

                profile.setName(textProfileName.getText().toString());

                //region COPY SAMPLE
                profile.setGrowerName(sample.getGrowerName());
                profile.setGrowerID(sample.getGrowerID());

                //field object
                profile.setFarmID(sample.getFarmID());
                profile.setFarmDescription(sample.getFarmDescription());
                profile.setFieldID(sample.getFieldID());
                profile.setFieldDescription(sample.getFieldDescription());
                profile.setVariety(sample.getVariety());
                profile.setCropName(sample.getCropName());

                profile.setIsSoliSampleIncluded(sample.getIsSoliSampleIncluded());

                // TEST STUFFS
                profile.setPackageID(sample.getPackageID());

                //other objects
                profile.setStageOfGrowth(sample.getStageOfGrowth());
                profile.setStageOfGrowthID(sample.getStageOfGrowthID());

                profile.setSampleDescription(sample.getSampleDescription());
                //endregion
                ApiManager apiManager = new ApiManager(getContext());
                apiManager.saveProfile(profile);


                // After saving, the original sample, not the profile, goes on to submission or
                // review.
                if(!review)
                    sendAndContinue();
                else if (setLatLong(Application.getCurrentSample()))
                    mainActivity.replaceFragment(new ReviewFragment(), true, false, FragmentTransaction.TRANSIT_UNSET, ReviewFragment.REVIEW);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode) {
            case 2:
                // A denial, or a cancelled dialog with empty results, does nothing; the user must
                // press the button again.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Any action other than 1 is treated as review.
                    if (action == 1) {
                        sendAndContinue();
                    } else {
                        // Review resumes after a one-second delay instead of immediately; submit
                        // resumes at once. Both go on past the profile form, which was already
                        // handled before the permission was asked.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (setLatLong(Application.getCurrentSample()))
                                    mainActivity.replaceFragment(new ReviewFragment(), true, false, FragmentTransaction.TRANSIT_UNSET, ReviewFragment.REVIEW);
                            }
                        }, 1000);
                    }
                }
                break;
        }
    }
}
