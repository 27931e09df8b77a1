/*
 * Robolectric tests of how the activity starts. A start with no saved login shows a login screen
 * over home. A screen reached by tapping through lists is still on top after the activity is
 * recreated.
 */
package welrino.com.planttissueplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import welrino.com.planttissueplus.api.ApiManager;
import welrino.com.planttissueplus.model.Profile;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsHomeWithLoginOverIt() throws Exception {
        // TestApp(false) writes no username or password, so the fragment manager is expected to
        // hold exactly home, then login.
        TestApp app = new TestApp(false);
        List<Fragment> fragments = app.activity.getSupportFragmentManager().getFragments();
        assertEquals(2, fragments.size());
        assertTrue(fragments.get(0) instanceof HomeFragment);
        assertTrue(app.top() instanceof LoginFragment);
        // isShown checks that the login view and all its parents are visible, not only that the
        // fragment was added.
        assertTrue(app.top().getView().isShown());
    }

    @Test
    public void recreatedActivityKeepsTheScreenShown() throws Exception {
        TestApp app = new TestApp(true);
        Profile profile = new Profile();
        profile.setName("Corn V6");
        // A profile is saved before SampleTest.generate, and the test then expects
        // ProfileListFragment on top. From there, row position 2 of at least four rows is expected
        // to open GrowersFragment.
        new ApiManager(app.activity).saveProfile(profile);
        SampleTest.generate(app);
        app.waitForTop(ProfileListFragment.class);
        app.clickRow(2, 4);
        app.waitForTop(GrowersFragment.class);

        // recreate() destroys and rebuilds the activity as a rotation would, and idle lets the
        // restore finish. Three fragments with GrowersFragment last show that the back stack came
        // back whole.
        PlantTissuePlusActivity rotated = app.controller.recreate().get();
        TestApp.idle();
        List<Fragment> fragments = rotated.getSupportFragmentManager().getFragments();
        assertEquals(3, fragments.size());
        assertTrue(fragments.get(2) instanceof GrowersFragment);
    }
}
