/*
 * Start screen. On creation it logs in with stored credentials, or replaces itself with
 * LoginFragment when no username is saved. Its view offers a barcode scan, a code generator, a
 * code text box, and buttons for unsubmitted samples and settings. The generator and those two
 * buttons navigate through mainActivity.replaceFragment and keep the back stack. A generated code
 * is written to the current sample only when its dialog is confirmed.
 */
package welrino.com.planttissueplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.integration.android.IntentIntegrator;

import welrino.com.planttissueplus.app.Application;
import welrino.com.planttissueplus.model.AbstractFragment;
import welrino.com.planttissueplus.util.PreferenceUtils;
import welrino.com.planttissueplus.util.Prefs;

public class HomeFragment extends AbstractFragment {
    public static final String HOME = "HOME";

    private OnNewSampleInteractionListener mListener;
    private Button mScanButton;
    private Button mGenerateButton;
    private EditText mSampleCodeEditText;
    private View imageProfile;
    private View buttonUnsubmittedSamples;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();


        return fragment;
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored values go into the inherited username and password fields. A non-empty
        // username triggers login(false) with the stored password.
        username = PreferenceUtils.getPrefString(getActivity(), Prefs.USERNAME);
        if (!username.isEmpty()) {
            password = PreferenceUtils.getPrefString(getActivity(), Prefs.PASSWORD);

            login(false);
        } else {
            // With no saved username, the login screen replaces this one without being added to
            // the back stack, so Back does not lead back here.
            mainActivity.replaceFragment(new LoginFragment(), false, false,
                FragmentTransaction.TRANSIT_FRAGMENT_OPEN, LoginFragment.LOGIN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        mScanButton = rootView.findViewById(R.id.scanButton);
        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the ZXing scan with the activity, so the scan result goes to the
                // activity's onActivityResult and not to this fragment.
                new IntentIntegrator(getActivity()).initiateScan();
            }
        });


        mSampleCodeEditText = rootView.findViewById(R.id.sampleCodeEditText);
        mSampleCodeEditText.setText("");
        mSampleCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masks the action bits and returns true only for Done, which marks that action as
                // handled so the default Done behaviour does not run. Any other action falls
                // through to default handling.
                return (actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE;
            }
        });

        mGenerateButton = rootView.findViewById(R.id.generateButton);
        mGenerateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The code goes into the text box at once but is stored on the current sample only
                // if OK is pressed. Dismissing the dialog leaves the box filled and the sample
                // unchanged.
                final String generatedCode = Application.generateCode(getActivity());
                mSampleCodeEditText.setText(generatedCode);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Inflated with a null parent because the dialog, not a view hierarchy, hosts this
                // layout.
                View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_generated_code, null);

                TextView textView = dialogLayout.findViewById(R.id.generatedCodeTextView);
                textView.setText(generatedCode);

                builder.setView(dialogLayout);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Application.getCurrentSample().setBarcode(generatedCode);
                        mainActivity.replaceFragment(new ProfileListFragment(),
                            true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, ProfileListFragment.PROFILE);
                    }
                });

                builder.show();

            }
        });

        rootView.findViewById(R.id.unsubmittedButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.replaceFragment(new UnsubmittedSamplesFragment(), true, false,
                    FragmentTransaction.TRANSIT_FRAGMENT_OPEN, UnsubmittedSamplesFragment.UNSUBMITTED_SAMPLES);
            }
        });

        imageProfile = rootView.findViewById(R.id.imageProfile);
        imageProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mainActivity.replaceFragment(new SettingsFragment(), true, false,
                    FragmentTransaction.TRANSIT_FRAGMENT_OPEN, SettingsFragment.SETTINGS);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the box each time the screen resumes, such as after Back from a later screen, so
        // an earlier code does not stay on screen.
        mSampleCodeEditText.setText("");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mListener stays null when the host does not implement the interface. It is cleared on
        // detach so the fragment no longer holds the host.
        if (context instanceof OnNewSampleInteractionListener) {
            mListener = (OnNewSampleInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnNewSampleInteractionListener {
        void onLogoutButtonClick();

        void onUnsubmittedSamplesButtonClick();
    }

}
