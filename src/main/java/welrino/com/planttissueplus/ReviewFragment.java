/*
 * Shows the current sample for a last check, with two editable text fields, and submits it through
 * ApiManager on a background thread. The field values are read from Application.getCurrentSample()
 * once, when the view is built. The submit handler fetches the current sample again, copies the
 * two edited texts into it and sends that object. Tapping a field row resets navigation to home
 * and then pushes each screen from growers up to the one that sets that field, so going back walks
 * through the earlier steps.
 */
package welrino.com.planttissueplus;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import welrino.com.planttissueplus.api.ApiManager;
import welrino.com.planttissueplus.app.Application;
import welrino.com.planttissueplus.model.AbstractFragment;
import welrino.com.planttissueplus.model.Response;
import welrino.com.planttissueplus.model.Sample;

public class ReviewFragment extends AbstractFragment {

    public final static String REVIEW = "Review";

    private View imageBack;
    private TextView textTitle;
    private View textCancel;

    private View viewGrower;
    private View viewFarm;
    private View viewField;
    private View viewCrop;
    private View viewGrowthStage;
    private View viewVariety;

    private TextView textGrower;
    private TextView textFarm;
    private TextView textField;
    private TextView textCrop;
    private TextView textGrowthStage;
    private TextView textVariety;
    private EditText editTextDescription;
    private EditText editTextAdditionalInformation;

    private View buttonSubmit;

    private View submitProgress;

    /**
     * Used only to fill the views; the submit path reads the current sample again at click time.
     */
    private Sample sample;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_review, container, false);

        textGrower = view.findViewById(R.id.textGrower);
        textFarm = view.findViewById(R.id.textFarm);
        textField = view.findViewById(R.id.textField);
        textCrop = view.findViewById(R.id.textCrop);
        textGrowthStage = view.findViewById(R.id.textGrowthStage);
        textVariety = view.findViewById(R.id.textVariety);
        editTextDescription = view.findViewById(R.id.textSampleDescription);
        editTextAdditionalInformation = view.findViewById(R.id.textAdditionalInformation);

        buttonSubmit = view.findViewById(R.id.buttonSubmit);

        viewGrower = view.findViewById(R.id.viewGrower);
        viewFarm = view.findViewById(R.id.viewFarm);
        viewField = view.findViewById(R.id.viewField);
        viewCrop = view.findViewById(R.id.viewCrop);
        viewGrowthStage = view.findViewById(R.id.viewGrowthStage);
        viewVariety = view.findViewById(R.id.viewVariety);

        imageBack = view.findViewById(R.id.imageBack);
        // This screen reuses the view with id textBarcode as its title and sets it to REVIEW.
        textTitle = view.findViewById(R.id.textBarcode);
        textCancel = view.findViewById(R.id.textCancel);

        submitProgress = view.findViewById(R.id.submitProgress);

        textTitle.setText("REVIEW");

        sample = Application.getCurrentSample();

        textGrower.setText(sample.getGrowerName());
        textFarm.setText(sample.getFarmDescription());
        textField.setText(sample.getFieldDescription());
        textCrop.setText(sample.getCropName());

        editTextDescription.setText(sample.getSampleDescription());
        editTextAdditionalInformation.setText(sample.getAdditionalInformation());

        // Only a non-empty growth stage replaces the text, so a missing one leaves whatever the
        // layout shows. The other fields are set even when empty.
        if (sample.getStageOfGrowth() != null && !sample.getStageOfGrowth().isEmpty()) {
            textGrowthStage.setText(sample.getStageOfGrowth());
        }

        textVariety.setText(sample.getVariety());

        setListeners();

        return view;
    }

    private void setListeners() {

        // One ApiManager is built each time the view is created and is shared by every submit
        // click.
        final ApiManager apiManager = new ApiManager(getContext());

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The sample is fetched at click time rather than taken from the sample field, and
                // the typed description and additional information are written into it before it
                // is sent.
                final Sample submitSample = Application.getCurrentSample();

                submitSample.setSampleDescription(editTextDescription.getText().toString());
                submitSample.setAdditionalInformation(editTextAdditionalInformation.getText().toString());

                submitProgress.setVisibility(View.VISIBLE);
                // No second submit while this one runs; a failure turns the button back on.
                buttonSubmit.setEnabled(false);

                new AsyncTask<Void, Void, Response<Sample>>() {
                    @Override
                    protected Response<Sample> doInBackground(Void... params) {

                        try {
                            // Any exception becomes a null response, which onPostExecute reports
                            // as "Unknown error."
                            return apiManager.submitSample(submitSample);
                        } catch (Exception ex) {
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Response<Sample> response) {
                        // Failure covers both a null response and one whose success() is false.
                        // The progress view is hidden and the button re-enabled so the user can
                        // try again with the edits still in place.
                        if (response == null || !response.success()) {
                            submitProgress.setVisibility(View.GONE);
                            buttonSubmit.setEnabled(true);

                            // When a response came back, its error object supplies the message;
                            // only the null case uses the fixed text.
                            String message = response != null ?
                                    response.getError().getErrorMessage() : "Unknown error.";

                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                            // A NOT_ONLINE error also leaves the screen after the toast and
                            // returns home. Any other error keeps the user on this screen.
                            if (response != null &&
                                    "NOT_ONLINE".equals(response.getError().getErrCode())) {

                                mainActivity.popToHome();
                            }
                            return;
                        }

                        // On success the progress view is not hidden, because popToHome pops this
                        // screen and adds a new home screen.
                        Toast.makeText(getActivity(), Application.getCurrentSample().getBarcode() + " submitted.", Toast.LENGTH_LONG).show();
                        mainActivity.popToHome();
                    }
                }.execute();
            }
        });

        viewGrower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popToHome pops every back stack entry and adds a fresh home screen. The growers
                // screen is then added on top, so going back from it returns home.
                mainActivity.popToHome();
                mainActivity.replaceFragment(new GrowersFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, GrowersFragment.GROWERS);
            }
        });

        viewFarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.popToHome();
                mainActivity.replaceFragment(new GrowersFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, GrowersFragment.GROWERS);
                // Farms follow growers, so both screens are pushed in order and going back from
                // farms lands on growers.
                mainActivity.replaceFragment(new FarmsFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, FarmsFragment.FARMS);
            }
        });

        viewField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.popToHome();
                mainActivity.replaceFragment(new GrowersFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, GrowersFragment.GROWERS);
                mainActivity.replaceFragment(new FarmsFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, FarmsFragment.FARMS);
                // Same chain one step further, ending at fields, with farms and growers beneath it
                // on the back stack.
                mainActivity.replaceFragment(new FieldsFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, FieldsFragment.FIELDS);
            }
        });

        viewCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.popToHome();
                mainActivity.replaceFragment(new GrowersFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, GrowersFragment.GROWERS);
                mainActivity.replaceFragment(new FarmsFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, FarmsFragment.FARMS);
                mainActivity.replaceFragment(new FieldsFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, FieldsFragment.FIELDS);
                // Crop, variety and growth stage all go to the info screen, so these three rows
                // push the same four screens in the same order.
                mainActivity.replaceFragment(new InfoFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, InfoFragment.INFO);
            }
        });

        viewVariety.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.popToHome();
                mainActivity.replaceFragment(new GrowersFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, GrowersFragment.GROWERS);
                mainActivity.replaceFragment(new FarmsFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, FarmsFragment.FARMS);
                mainActivity.replaceFragment(new FieldsFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, FieldsFragment.FIELDS);
                mainActivity.replaceFragment(new InfoFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, InfoFragment.INFO);
            }
        });

        viewGrowthStage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.popToHome();
                mainActivity.replaceFragment(new GrowersFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, GrowersFragment.GROWERS);
                mainActivity.replaceFragment(new FarmsFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, FarmsFragment.FARMS);
                mainActivity.replaceFragment(new FieldsFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, FieldsFragment.FIELDS);
                mainActivity.replaceFragment(new InfoFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, InfoFragment.INFO);
            }
        });

        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only this screen at once, returning to whichever step pushed it, without
                // the reset that the field rows do.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel drops the whole flow without submitting and returns to a fresh home
                // screen.
                mainActivity.popToHome();
            }
        });
    }
}
