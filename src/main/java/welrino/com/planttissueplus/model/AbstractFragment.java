/*
 * Base fragment that tracks its host activity and context, fills in a shared header, and signs in
 * against the service. onCreate casts the host to IMainActivity, so any hosting activity must
 * implement it. onDestroy clears both references, and the login callback checks mainActivity so
 * that results arriving afterwards are dropped. login runs in two stages: a background sign-in,
 * then, on acceptance, saving the credentials and loading reference lists in a second background
 * task.
 */
package welrino.com.planttissueplus.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import welrino.com.planttissueplus.IMainActivity;
import welrino.com.planttissueplus.R;
import welrino.com.planttissueplus.api.ApiManager;
import welrino.com.planttissueplus.app.Application;
import welrino.com.planttissueplus.util.PreferenceUtils;
import welrino.com.planttissueplus.util.Prefs;

// Contains shared logic used by child Fragments
public abstract class AbstractFragment extends Fragment {
  protected IMainActivity mainActivity;
  protected Context mContext;
  protected String username;
  protected String password;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.mainActivity = (IMainActivity) getActivity();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mContext = context;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    this.mainActivity = null;
    this.mContext = null;
  }

  /**
   * Expects the given view to contain the barcode text, back image and cancel text views. The
   * barcode shown is the one on the shared current Sample at call time.
   */
  public void setupHeader(final ViewGroup view) {
    Sample sample = Application.getCurrentSample();
    TextView textView = view.findViewById(R.id.textBarcode);
    textView.setText(sample.getBarcode());

    view.findViewById(R.id.imageBack)
        .setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // Back removes only the top back-stack entry, while cancel below leaves it to the
            // activity to return home.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
          }
        });

    view.findViewById(R.id.textCancel)
        .setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            mainActivity.popToHome();
          }
        });
  }

  /**
   * Uses the username and password fields as they are when called. With no active connection it
   * returns without any message. The finish flag only decides whether to go home after a
   * successful sign-in.
   */
  protected void login(final boolean finish) {
    final Auth auth = new Auth();
    auth.setUsername(username);
    auth.setPassword(password);

    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    if (activeNetwork == null || !activeNetwork.isConnected()) {
      return;
    }

    final ApiManager apiManager = new ApiManager(mContext);
    AsyncTask<Void, Void, Boolean> loginTask = new AsyncTask<Void, Void, Boolean>() {

      @Override
      protected Boolean doInBackground(Void... voids) {
        try {
          return apiManager.login(auth);
        } catch (Exception e) {
          // the service was not reached: no answer on the pair, unlike a refusal
          return null;
        }
      }

      @Override
      protected void onPostExecute(Boolean success) {
        if (mainActivity != null) {
          // Three outcomes: null when the call threw, true for an accepted sign-in, false for a
          // refusal.
          if (success == null) {
            Toast.makeText(getActivity(), "The service could not be reached. Try again later.", Toast.LENGTH_LONG).show();
          } else if (success) {
            // save the credentials
            PreferenceUtils.setPrefString(getContext(), Prefs.USERNAME, username);
            PreferenceUtils.setPrefString(getContext(), Prefs.PASSWORD, password);

            AsyncTask<Void, Void, Void> profileLoader = new AsyncTask<Void, Void, Void>() {
              @Override
              protected Void doInBackground(Void... voids) {
                try {
                  // All seven loads share one try, so the first one that throws skips the rest,
                  // and the error is only logged.
                  apiManager.getSoilGrowers();
                  apiManager.getFields();
                  apiManager.getFarms();
                  apiManager.getCrops();
                  apiManager.getPackages();
                  apiManager.getPlantStageOfGrowth();
                  apiManager.getVarieties();
                } catch (Exception e) {
                  Log.d("LOAD ERROR", e.getMessage(), e);
                }

                return null;
              }
            };
            profileLoader.execute();


            // Going home does not wait for the list loading above, which keeps running in the
            // background.
            if (finish) {
              mainActivity.popToHome();
            }
          } else {
            Toast.makeText(getActivity(), "Invalid login", Toast.LENGTH_LONG).show();
          }
        }
      }

    };

    loginTask.execute();
  }

  public boolean onBackPressed() {
    return false;
  }
}
