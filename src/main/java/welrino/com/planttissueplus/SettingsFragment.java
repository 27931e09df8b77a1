/*
 * Shows the stored username and offers two actions. Going back pops one entry off the activity's
 * back stack. Logging out wipes the stored credentials and then leaves only the login screen on
 * the stack, using the shared mainActivity handle for the navigation.
 */
package welrino.com.planttissueplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import welrino.com.planttissueplus.model.AbstractFragment;
import welrino.com.planttissueplus.util.PreferenceUtils;
import welrino.com.planttissueplus.util.Prefs;

public class SettingsFragment extends AbstractFragment
{
    public static final String SETTINGS = "Settings";

    View imageBack;
    View layoutLogout;
    TextView textUsername;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        imageBack = view.findViewById(R.id.imageBack);
        layoutLogout = view.findViewById(R.id.layoutLogout);
        textUsername = view.findViewById(R.id.textUsername);

        // The name is read once, when the view is built, so a later change to the stored name
        // shows only after the view is recreated.
        textUsername.setText(PreferenceUtils.getPrefString(getContext(), Prefs.USERNAME));

        imageBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Pops only the top entry, returning to whatever screen opened settings.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        layoutLogout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Both credentials are set to null before any navigation starts, so the stored
                // login is cleared first.
                PreferenceUtils.setPrefString(getContext(), Prefs.USERNAME, null);
                PreferenceUtils.setPrefString(getContext(), Prefs.PASSWORD, null);

                // Order matters: the stack is unwound to home first, then home itself is popped,
                // so the login screen is added onto an empty stack. That pop destroys this
                // fragment, which clears mainActivity, so it is held here.
                IMainActivity mainActivity = SettingsFragment.this.mainActivity;
                mainActivity.popToHome();
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                mainActivity.replaceFragment(new LoginFragment(), true, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, LoginFragment.LOGIN);
            }
        });
        return view;
    }
}
