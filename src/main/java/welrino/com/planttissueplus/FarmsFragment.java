/*
 * Lists the farms of the grower picked on the previous screen and, on a tap, records the chosen
 * farm in the shared current sample before opening FieldsFragment. The adapter starts with two
 * placeholder rows, "Title" and "Search", and the farms fetched in the background are appended
 * after them, so farm rows begin at position 2.
 */
package welrino.com.planttissueplus;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import welrino.com.planttissueplus.api.ApiManager;
import welrino.com.planttissueplus.app.Application;
import welrino.com.planttissueplus.model.AbstractFragment;
import welrino.com.planttissueplus.model.Farm;
import welrino.com.planttissueplus.model.IDescriptable;

public class FarmsFragment extends AbstractFragment {
    public static final String FARMS = "Farms";
    private SearchableArrayAdapter farmAdapter;

    private ListView list;

    public FarmsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_farms, container, false);

        list = rootView.findViewById(R.id.list);

        // The grower name that GrowersFragment stored on the current sample is handed to the
        // adapter along with the FARMS label.
        farmAdapter = new SearchableArrayAdapter(getActivity(), R.layout.list_item_detail, FARMS,
            Application.getCurrentSample().getGrowerName());
        list.setAdapter(farmAdapter);

        farmAdapter.add(new IDescriptable() {
            @Override
            public String getDescription() {
                return "Title";
            }
        });

        farmAdapter.add(new IDescriptable() {
            @Override
            public String getDescription() {
                return "Search";
            }
        });

        new AsyncTask<Void, Void, List<Farm>>() {


            @Override
            protected List<Farm> doInBackground(Void... params) {
                // Runs off the UI thread. The grower ID comes from the current sample, so it must
                // be set before this fragment is created.
                return new ApiManager(mContext).getFarmsByGrowerID(Application
                    .getCurrentSample().getGrowerID());
            }

            protected void onPostExecute(List<Farm> farms) {
                // Appends the farms after the two placeholders, which keeps those placeholders at
                // positions 0 and 1.
                farmAdapter.addAll(farms);
            }
        }.execute();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // the first two rows are the title and search placeholders
                if (position <= 1) return;

                Farm farm = (Farm)farmAdapter.getItem(position);

                Application.getCurrentSample().setFarmDescription(farm.getDescription());
                // FieldsFragment reads this farm ID both to load fields and to attach newly
                // created ones.
                Application.getCurrentSample().setFarmID(farm.getId());

                // The second argument, true, adds this transaction to the back stack, so Back
                // returns to the farm list.
                mainActivity.replaceFragment(new FieldsFragment(), true, false,
                    FragmentTransaction.TRANSIT_FRAGMENT_OPEN, FieldsFragment.FIELDS);
            }
        });

        setupHeader(rootView.findViewById(R.id.headerRoot));

        return rootView;
    }
}
