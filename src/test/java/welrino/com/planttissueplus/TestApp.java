/*
 * Harness shared by the tests. It resets the lab service's data, writes saved login preferences
 * when asked, and starts PlantTissuePlusActivity with Robolectric. Its waits and taps act on
 * whichever fragment is on top. Background work runs on real threads while the main looper only
 * moves when idled, so each wait idles the looper and polls a condition, and each tap idles
 * afterwards so its posted work runs.
 */
package welrino.com.planttissueplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

import labservice.LabService;
import welrino.com.planttissueplus.api.ApiManager;
import welrino.com.planttissueplus.app.Application;
import welrino.com.planttissueplus.util.PreferenceUtils;
import welrino.com.planttissueplus.util.Prefs;

/** Drives the app as a user does: starts it against the stand-in service, waits, taps. */
class TestApp {
    /**
     * Written to preferences for a logged-in start, so they must match a user in the lab data for
     * login to succeed. USER also prefixes the unsubmitted-samples preference key.
     */
    static final String USER = "agronomist";
    static final String PASSWORD = "leaf2026";

    final LabService service;
    final ActivityController<PlantTissuePlusActivity> controller;
    final PlantTissuePlusActivity activity;

    TestApp(boolean loggedIn) throws Exception {
        // launch restores the service's data and empties its stored samples on every call. The
        // static current sample is cleared here so it does not carry over from an earlier test.
        service = LabService.launch();
        Application.setCurrentSample(null);
        if (loggedIn) {
            Context context = RuntimeEnvironment.getApplication();
            PreferenceUtils.setPrefString(context, Prefs.USERNAME, USER);
            PreferenceUtils.setPrefString(context, Prefs.PASSWORD, PASSWORD);
        }
        // setup() runs create, start and resume before the test touches the activity.
        controller = Robolectric.buildActivity(PlantTissuePlusActivity.class).setup();
        activity = controller.get();
        idle();
        if (loggedIn) {
            ApiManager api = new ApiManager(activity);
            // A logged-in start counts as ready only once packages and growth stages are cached
            // locally.
            waitFor(() -> !api.getLocalPackages().isEmpty() && !api.getLocalStageOfGrowth().isEmpty());
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 seconds. The condition is checked after each idle, and the 20 ms
        // sleep gives the background threads time to progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The fragment shown on top. */
    Fragment top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Last in the fragment manager's list; with no fragment added, get(-1) throws.
        return fragments.get(fragments.size() - 1);
    }

    <T extends Fragment> T waitForTop(Class<T> type) throws Exception {
        // Waits for the view as well, because view() reads from top().getView().
        waitFor(() -> type.isInstance(top()) && top().getView() != null);
        return type.cast(top());
    }

    <T extends View> T view(int id) {
        // Searches only the top fragment's view, so a view with this id on a screen below is not
        // found.
        return top().getView().findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Waits for at least the given number of rows, then taps row position. */
    void clickRow(int position, int rows) throws Exception {
        ListView list = view(R.id.list);
        waitFor(() -> list.getAdapter().getCount() >= rows);
        // A null view is passed, so only the position and item id reach the list's click listener.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }
}
