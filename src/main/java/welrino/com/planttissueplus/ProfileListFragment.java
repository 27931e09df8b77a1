/*
 * Shows a searchable list of saved profiles that loads in the background. The list is headed by a
 * title row, a search row and a "New Sample" entry, and the choice decides where the current
 * sample goes next. Picking a saved profile gives it the current barcode and makes it the current
 * sample before the review screen opens. Picking "New Sample", or having no saved profiles at all,
 * starts a fresh Sample that keeps only the barcode and opens the growers screen. A long press
 * offers deletion and then rebuilds the whole list.
 */
package welrino.com.planttissueplus;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import welrino.com.planttissueplus.api.ApiManager;
import welrino.com.planttissueplus.app.Application;
import welrino.com.planttissueplus.model.AbstractFragment;
import welrino.com.planttissueplus.model.IDescriptable;
import welrino.com.planttissueplus.model.Profile;
import welrino.com.planttissueplus.model.Sample;

public class ProfileListFragment extends AbstractFragment {

    public final static String PROFILE = "Profiles";

    private ListView list;

    private SearchableArrayAdapter profileAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_growers, container, false);

        list = view.findViewById(R.id.list);
        // The title is "Profiles" and there is no subtitle, so no second line is shown under the
        // title; the adapter picks its own row layouts by position.
        profileAdapter = new SearchableArrayAdapter(getActivity(), R.layout.list_item_detail, "Profiles", null);

        list.setAdapter(profileAdapter);

        // These two placeholders fill positions 0 and 1. The adapter draws them as the title and
        // the search box because of their position, not their description, and its filter always
        // keeps them.
        profileAdapter.add(new IDescriptable() {
            @Override
            public String getDescription() {
                return "Title";
            }
        });
        profileAdapter.add(new IDescriptable() {
            @Override
            public String getDescription() {
                return "Search Profiles";
            }
        });

        new AsyncTask<Void, Void, List<Profile>>() {

            @Override
            protected List<Profile> doInBackground(Void... params) {

                // Runs on a worker thread. mContext is the inherited context, so the API call
                // stays off the main thread here.
                ApiManager apiManager = new ApiManager(mContext);

                return apiManager.getProfiles();
            }

            @Override
            protected void onPostExecute(List<Profile> profiles) {

                // With nothing saved, the list is skipped and the user goes straight to picking a
                // grower, using a fresh Sample that carries over only the barcode of the scanned
                // sample.
                if (profiles.size() == 0) {

                    String barcode = Application.getCurrentSample().getBarcode();

                    Sample sample = new Sample();
                    sample.setBarcode(barcode);

                    Application.setCurrentSample(sample);

                    mainActivity.replaceFragment(new GrowersFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, GrowersFragment.GROWERS);
                } else {

                    // A farm ID of -1 marks this synthetic entry; the click handler tests for that
                    // value to tell it apart from saved profiles. Placed first, it lands at
                    // position 2, after the two placeholders, while no search text is set.
                    Profile profile = new Profile();
                    profile.setName("New Sample");
                    profile.setFarmID(-1L);

                    profiles.add(0, profile);

                    // addAll appends after the placeholders and re-runs the filter. The rows
                    // appear once the filter publishes its result.
                    profileAdapter.addAll(profiles);
                    profileAdapter.notifyDataSetChanged();
                }
            }
        }.execute();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The title and search rows are plain IDescriptable objects, not Profiles, so the
                // cast below would fail on them.
                if (position <= 1) {
                    return;
                }

                // getItem reads the filtered list, so the position matches the row on screen even
                // while a search is active.
                Profile profile = (Profile) profileAdapter.getItem(position);

                if (profile.getFarmID() == -1) {

                    Sample sample = new Sample();
                    sample.setBarcode(Application.getCurrentSample().getBarcode());

                    Application.setCurrentSample(sample);

                    mainActivity.replaceFragment(new GrowersFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, GrowersFragment.GROWERS);
                } else {

                    // A saved profile becomes the current sample only after it takes the barcode
                    // of the sample in progress, so the review screen shows its stored details
                    // under this barcode.
                    profile.setBarcode(Application.getCurrentSample().getBarcode());

                    Application.setCurrentSample(profile);

                    mainActivity.replaceFragment(new ReviewFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, ReviewFragment.REVIEW);
                }
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {

                // Positions 0 to 2 are ignored; with no search text these are the title, the
                // search box and the "New Sample" entry. Returning true consumes the long press,
                // so no ordinary click follows.
                if (position <= 2) {
                    return true;
                }

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:

                                // Yes button clicked

                                Profile profile = (Profile)profileAdapter.getItem(position);
                                // The delete and the reload below run on the main thread inside
                                // the dialog callback, unlike the first load, which runs in an
                                // AsyncTask.
                                ApiManager manager = new ApiManager(getContext());
                                manager.deleteProfile(profile);

                                // Rebuilds the same layout as the first load: the two placeholders
                                // first, then the fresh list with a new "New Sample" entry in
                                // front. Each add re-runs the filter, so the current search text
                                // still applies.
                                profileAdapter.clear();
                                profileAdapter.add(new IDescriptable() {
                                    @Override
                                    public String getDescription() {
                                        return "Title";
                                    }
                                });
                                profileAdapter.add(new IDescriptable() {
                                    @Override
                                    public String getDescription() {
                                        return "Search Profiles";
                                    }
                                });

                                Profile newSampleEntry = new Profile();
                                newSampleEntry.setName("New Sample");
                                newSampleEntry.setFarmID(-1L);

                                List<Profile> profiles = manager.getProfiles();

                                profiles.add(0, newSampleEntry);

                                profileAdapter.addAll(profiles);
                                profileAdapter.notifyDataSetChanged();

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                // No button clicked

                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Delete Profile?")
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener)
                        .show();

                return true;
            }
        });


        // setupHeader is inherited and fills the header views found in this layout.
        ViewGroup headerRoot = view.findViewById(R.id.headerRoot);

        setupHeader(headerRoot);
        
        return view;
    }
}
