/*
 * Lists the growers returned by ApiManager.getLocalGrowers. On a tap it stores the grower's ID and
 * name on the shared current sample and opens FarmsFragment, which starts the grower, farm, field
 * selection chain. Two placeholder rows, "Title" and "Search", are added first, so grower rows
 * start at position 2.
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
import welrino.com.planttissueplus.model.Grower;
import welrino.com.planttissueplus.model.IDescriptable;

public class GrowersFragment extends AbstractFragment {
    public static final String GROWERS = "Growers";
    private SearchableArrayAdapter growerAdapter;

    private ListView list;

    public GrowersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_growers, container, false);

        list = rootView.findViewById(R.id.list);

        // Passes null where FarmsFragment and FieldsFragment pass the parent's name, because
        // nothing has been chosen before this screen.
        growerAdapter = new SearchableArrayAdapter(getActivity(), R.layout.list_item_detail, GROWERS, null);
        list.setAdapter(growerAdapter);

        growerAdapter.add(new IDescriptable() {
            @Override
            public String getDescription() {
                return "Title";
            }
        });

        growerAdapter.add(new IDescriptable() {
            @Override
            public String getDescription() {
                return "Search";
            }
        });

        new AsyncTask<Void, Void, List<Grower>>() {

            @Override
            protected List<Grower> doInBackground(Void... params) {
                // Loads the growers off the UI thread; onPostExecute then appends them after the
                // placeholders.
                return new ApiManager(mContext).getLocalGrowers();
            }

            @Override
            protected void onPostExecute(List<Grower> result) {
                growerAdapter.addAll(result);
                // Refreshes the ListView after the bulk add.
                growerAdapter.notifyDataSetChanged();
            }
        }.execute();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Ignores taps on the two placeholder rows, which are not Grower objects.
                if (position <= 1) return;

                Grower grower = (Grower)growerAdapter.getItem(position);

                // FarmsFragment reads both values: the ID to fetch farms and the name for its
                // adapter.
                Application.getCurrentSample().setGrowerID(grower.getId());
                Application.getCurrentSample().setGrowerName(grower.getName());

                // Added to the back stack, so Back returns here.
                mainActivity.replaceFragment(new FarmsFragment(), true, false,
                    FragmentTransaction.TRANSIT_FRAGMENT_OPEN, FarmsFragment.FARMS);
            }
        });

        setupHeader(rootView.findViewById(R.id.headerRoot));

        return rootView;
    }
}
