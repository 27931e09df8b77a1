/*
 * Loads a saved username and password from preferences. When the saved username is non-empty, it
 * calls login(true) from onCreate, before any view exists. Otherwise the form shows the saved
 * values, and the button copies the typed text into the inherited fields before calling
 * login(true).
 */
package welrino.com.planttissueplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import welrino.com.planttissueplus.model.AbstractFragment;
import welrino.com.planttissueplus.util.PreferenceUtils;
import welrino.com.planttissueplus.util.Prefs;

public class LoginFragment extends AbstractFragment {

    public final static String LOGIN = "LOGIN";

    private EditText editUsername;
    private EditText editPassword;
    private View buttonLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These inherited fields are set here, before onCreateView runs, so the form built there
        // can be prefilled from them.
        username = PreferenceUtils.getPrefString(getActivity(), Prefs.USERNAME);
        password = PreferenceUtils.getPrefString(getActivity(), Prefs.PASSWORD);

        if (!username.isEmpty()) {
            login(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        editUsername = view.findViewById(R.id.editUsername);
        editPassword = view.findViewById(R.id.editPassword);
        buttonLogin = view.findViewById(R.id.buttonLogin);

        editUsername.setText(username);
        editPassword.setText(password);

        addListeners();

        return view;
    }

    private void addListeners() {

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both fields must be overwritten before login(true), because that call is given
                // no credentials as arguments.
                username = editUsername.getText().toString();
                password = editPassword.getText().toString();

                login(true);
            }
        });
    }
}
