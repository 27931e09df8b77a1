package welrino.com.planttissueplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsHomeWithLoginOverIt() throws Exception {
        TestApp app = new TestApp(false);
        List<Fragment> fragments = app.activity.getSupportFragmentManager().getFragments();
        assertEquals(2, fragments.size());
        assertTrue(fragments.get(0) instanceof HomeFragment);
        assertTrue(app.top() instanceof LoginFragment);
        assertTrue(app.top().getView().isShown());
    }
}
