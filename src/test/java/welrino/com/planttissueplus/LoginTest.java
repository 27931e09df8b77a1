/*
 * Robolectric tests that drive the login screen through the TestApp harness, then check the stored
 * preferences, the ApiManager cache file and which fragment ends up on top. A right pair stores
 * both credentials and a suffix and fills seven cache keys. A wrong pair shows a toast and stores
 * nothing, and with no network nothing happens at all. Other cases cover logging in on start from
 * saved credentials, logging in again after the tokens are forgotten, and logging out from
 * settings.
 */
package welrino.com.planttissueplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import welrino.com.planttissueplus.util.PreferenceUtils;
import welrino.com.planttissueplus.util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Fills both fields and taps login but does not wait, so each caller waits for the outcome
     * itself.
     */
    private static void typeLogin(TestApp app, String user, String password) {
        ((EditText) app.view(R.id.editUsername)).setText(user);
        ((EditText) app.view(R.id.editPassword)).setText(password);
        app.click(R.id.buttonLogin);
    }

    @Test
    public void rightPairSavesCredentialsFillsCacheAndShowsHome() throws Exception {
        TestApp app = new TestApp(false);
        typeLogin(app, TestApp.USER, TestApp.PASSWORD);
        app.waitForTop(HomeFragment.class);

        assertEquals(TestApp.USER, PreferenceUtils.getPrefString(app.activity, Prefs.USERNAME));
        assertEquals(TestApp.PASSWORD, PreferenceUtils.getPrefString(app.activity, Prefs.PASSWORD));
        // SUFFIX is read by its raw key. AG is the suffix that generated codes end with in
        // SampleTest.
        assertEquals("AG", PreferenceUtils.getPrefString(app.activity, "SUFFIX"));
        // The cache is a separate preferences file named ApiManager, opened with mode 0, which is
        // Context.MODE_PRIVATE.
        SharedPreferences cache = app.activity.getSharedPreferences("ApiManager", 0);
        // Each of the seven keys is polled on its own, because the cache can still be filling
        // after HomeFragment shows.
        for (String key : new String[]{"GROWERS", "FIELDS", "FARMS", "CROPS", "PACKAGE", "STAGE_OF_GROWTH", "VARIETY"}) {
            TestApp.waitFor(() -> cache.contains(key));
        }
        // Checks the contents as well as the keys: the stored growers and fields must include
        // names that the test service returns.
        assertTrue(cache.getString("GROWERS", "").contains("Green Acres"));
        assertTrue(cache.getString("FIELDS", "").contains("Creek Field"));
    }

    @Test
    public void wrongPairShowsInvalidLogin() throws Exception {
        TestApp app = new TestApp(false);
        typeLogin(app, TestApp.USER, "wrong");
        // The toast is polled because it appears after the click returns. The username must still
        // read back as unset.
        TestApp.waitFor(() -> "Invalid login".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.top() instanceof LoginFragment);
        assertEquals("", PreferenceUtils.getPrefString(app.activity, Prefs.USERNAME));
    }

    @Test
    public void noNetworkDoesNothing() throws Exception {
        TestApp app = new TestApp(false);
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so the login must neither move on, nor show a
        // toast, nor save the username.
        shadowOf(cm).setActiveNetworkInfo(null);
        typeLogin(app, TestApp.USER, TestApp.PASSWORD);
        // There is nothing to poll for, so the test sleeps and then idles to give any late result
        // time to show before the asserts.
        Thread.sleep(300);
        TestApp.idle();
        assertTrue(app.top() instanceof LoginFragment);
        assertNull(ShadowToast.getLatestToast());
        assertEquals("", PreferenceUtils.getPrefString(app.activity, Prefs.USERNAME));
    }

    @Test
    public void savedCredentialsLogInAgainOnStart() throws Exception {
        // Constructed with true, the app opens straight on HomeFragment, with exactly one fragment
        // in the manager, so no login screen is left underneath.
        TestApp app = new TestApp(true);
        assertTrue(app.top() instanceof HomeFragment);
        assertEquals(1, app.activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void forbiddenCallLogsInOnceMoreThenShowsLogin() throws Exception {
        TestApp app = new TestApp(true);

        // the token is no longer valid: the fields screen logs in again and still lists the fields
        app.service.forgetTokens();
        // This passes only if the fields are still loaded after the tokens were dropped.
        SampleTest.openFields(app, 1);
        app.clickRow(2, 4);
        assertTrue(app.top() instanceof InfoFragment);

        // the login with the saved credentials fails too: the login screen shows
        app.service.forgetTokens();
        // Changing the stored password makes the automatic re-login fail as well.
        PreferenceUtils.setPrefString(app.activity, Prefs.PASSWORD, "changed");
        // Two back taps go from info to fields and then to farms, so the next row tap loads a
        // farm's fields again with no valid token.
        app.click(R.id.imageBack);
        app.click(R.id.imageBack);
        app.clickRow(2, 4);
        app.waitForTop(LoginFragment.class);
    }

    @Test
    public void settingsShowsUserAndLogOutShowsLogin() throws Exception {
        TestApp app = new TestApp(true);
        app.click(R.id.imageProfile);
        app.waitForTop(SettingsFragment.class);
        // The settings screen shows the username that was stored at login.
        assertEquals(TestApp.USER, ((TextView) app.view(R.id.textUsername)).getText().toString());

        app.click(R.id.imageBack);
        assertTrue(app.top() instanceof HomeFragment);

        app.click(R.id.imageProfile);
        app.waitForTop(SettingsFragment.class);
        app.click(R.id.layoutLogout);
        app.waitForTop(LoginFragment.class);
        assertEquals("", PreferenceUtils.getPrefString(app.activity, Prefs.USERNAME));
        assertEquals("", PreferenceUtils.getPrefString(app.activity, Prefs.PASSWORD));
        // isShown also requires the login view to be attached and visible, not only the fragment
        // to be on top.
        assertTrue(app.top().getView().isShown());
    }
}
