/*
 * Lists the current user's samples that are stored on the device but not yet submitted, and lets
 * the user send them all at once or open one for review and resubmission. Samples are read in a
 * background task from a per-user JSON entry in preferences and placed after two placeholder rows
 * in the adapter. Submit-all runs only while a network connection is active, flips to a waiting
 * view, and reloads the list afterward. A broadcast receiver tracks connectivity changes while the
 * view exists and switches the button label between its offline and submit texts.
 */
package welrino.com.planttissueplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welrino.com.planttissueplus.api.ApiManager;
import welrino.com.planttissueplus.app.Application;
import welrino.com.planttissueplus.model.AbstractFragment;
import welrino.com.planttissueplus.model.IDescriptable;
import welrino.com.planttissueplus.model.Sample;
import welrino.com.planttissueplus.util.PreferenceUtils;
import welrino.com.planttissueplus.util.Prefs;

public class UnsubmittedSamplesFragment extends AbstractFragment
{
    public static final String UNSUBMITTED_SAMPLES = "Unsubmitted Samples";

    private ListView list;
    private View imageBack;
    private TextView textSubmitSamples;
    private ViewFlipper flipperList;

    private SearchableArrayAdapter sampleAdapter;
    private ConnectivityChangeReceiver connectivityChangeReceiver;

    /**
     * Sets the submit label from the broadcast's noConnectivity extra, true meaning offline, and
     * writes every extra to the verbose log.
     */
    public class ConnectivityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            debugIntent(intent, "grokkingandroid");
        }
        private void debugIntent(Intent intent, String tag) {
            Log.v(tag, "action: " + intent.getAction());
            Log.v(tag, "component: " + intent.getComponent());
            Bundle extras = intent.getExtras();
            if (extras.getBoolean("noConnectivity", false))
            {
                textSubmitSamples.setText("Offline");
            }
            else
            {
                textSubmitSamples.setText("Submit\nAll Samples");
            }

            if (extras != null) {
                for (String key: extras.keySet()) {
                    Log.v(tag, "key [" + key + "]: " +
                            extras.get(key));
                }
            }
            else {
                Log.v(tag, "no extras");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        connectivityChangeReceiver = new ConnectivityChangeReceiver();
        // A receiver is registered each time the view is created and unregistered when it is
        // destroyed.
        getActivity().registerReceiver(connectivityChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        View view = inflater.inflate(R.layout.fragment_unsubmitted_samples, container, false);
        list = view.findViewById(R.id.list);
        // The submit-all control is the view with id textCancel in this layout.
        textSubmitSamples = view.findViewById(R.id.textCancel);
        flipperList = view.findViewById(R.id.flipperList);
        imageBack = view.findViewById(R.id.imageBack);

        textSubmitSamples.setText("Submit\nAll Samples");

        sampleAdapter = new SearchableArrayAdapter(getActivity(), R.layout.list_item_detail, UNSUBMITTED_SAMPLES, null);
        list.setAdapter(sampleAdapter);

        // Two placeholder rows, Title and Search, occupy positions 0 and 1; the samples follow
        // them.
        sampleAdapter.add(new IDescriptable() {
            @Override
            public String getDescription() {
                return "Title";
            }
        });

        sampleAdapter.add(new IDescriptable()
        {
            @Override
            public String getDescription()
            {
                return "Search";
            }
        });

        // Sets the starting label from the current network state; the receiver updates it
        // afterward.
        ConnectivityManager connectivityManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // No network at all (null info) is offline too, as the click handler below treats it.
        if(info == null || !info.isConnected()) {
            textSubmitSamples.setText("Offline");
        }else{
            textSubmitSamples.setText("Submit\nAll Samples");
        }

        textSubmitSamples.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked again at click time, since the label may be stale.
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if(info != null && info.isConnected()) {
                    // The flipper shows its second child and the button is disabled while the
                    // batch is sent, which blocks a second concurrent submit-all.
                    flipperList.setDisplayedChild(1);
                    textSubmitSamples.setEnabled(false);
                    final ApiManager apiManager = new ApiManager(getActivity());
                    AsyncTask<Void, Void, Integer> submitAllTask = new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... voids) {
                            // Returns the number of samples that failed to send.
                            return apiManager.submitAllSamples();
                        }

                        @Override
                        protected void onPostExecute(Integer failedCount) {
                            // The user may have left the screen while the samples were sent.
                            if (getActivity() == null) return;

                            textSubmitSamples.setEnabled(true);
                            flipperList.setDisplayedChild(0);
                            // The list is reloaded from storage so it reflects whatever the batch
                            // changed there.
                            samplesTask().execute();

                            // A count of zero shows no message.
                            if (failedCount > 0) {
                                Toast.makeText(getActivity(), "There was an issue submitting " + failedCount + " samples.  \nIf the problem persists, contact Acme Analytics.", Toast.LENGTH_LONG).show();
                            }
                        }

                    };

                    submitAllTask.execute();
                } else {
                    Toast.makeText(getActivity(), "You are not online.\n Samples cannot be submitted at this time.", Toast.LENGTH_LONG).show();
                }
            }
        });

        imageBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        samplesTask().execute();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Positions 0 and 1 are the placeholders, so only position 2 onward holds a Sample
                // and can be cast. The chosen sample is flagged as a resubmit and becomes the
                // app's current sample before the review screen opens.
                if (position > 1)
                {
                    Sample sample = (Sample) sampleAdapter.getItem(position);
                    sample.setIsResubmit(true);
                    Application.setCurrentSample(sample);
                    mainActivity.replaceFragment(new ReviewFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, ReviewFragment.REVIEW);
                }

            }
        });

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so broadcasts stop reaching this fragment
        // once its view is gone.
        getActivity().unregisterReceiver(connectivityChangeReceiver);
    }

    /**
     * Builds a new task on each call because an AsyncTask instance can be executed only once; it
     * runs at view creation and after each submit-all.
     */
    @NonNull
    private AsyncTask<Void, Void, List<Sample>> samplesTask()
    {
        return new AsyncTask<Void, Void, List<Sample>>()
        {
            @Override
            protected List<Sample> doInBackground(Void... voids)
            {
                Type type = new TypeToken<HashMap<String, Sample>>(){}.getType();
                String username = PreferenceUtils.getPrefString(getContext(), Prefs.USERNAME);
                // Unsubmitted samples are stored per user under the username followed by a fixed
                // suffix, as one JSON object mapping keys to samples.
                String json = PreferenceUtils.getPrefString(getContext(), username + Prefs.JSON_UNSUBMITTED_SAMPLES);
                Gson gson = new Gson();
                Map<String, Sample> map = gson.fromJson(json, type);

                // A missing or empty stored value can parse to null, which is treated as no
                // samples.
                if(map == null)
                    map = new HashMap<>();

                List<Sample> samples = new ArrayList<>(map.size());
                // Only the map's values are kept, in HashMap iteration order, so the displayed
                // order is not tied to when samples were saved.
                for (String key : map.keySet())
                {
                    samples.add(map.get(key));
                }
                return samples;
            }

            @Override
            protected void onPostExecute(List<Sample> samples)
            {
                // Need to add everything back
                sampleAdapter.clear();
                // clear() also removed the placeholders; they go back first and in the same order
                // so samples again start at position 2, as the click handler expects.
                sampleAdapter.add(new IDescriptable() {
                    @Override
                    public String getDescription() {
                        return "Title";
                    }
                });

                sampleAdapter.add(new IDescriptable()
                {
                    @Override
                    public String getDescription()
                    {
                        return "Search";
                    }
                });

                sampleAdapter.addAll(samples);
                sampleAdapter.notifyDataSetChanged();
            }
        };
    }
}
