/*
 * Navigation contract that fragments call to swap screens or return home.
 */
package welrino.com.planttissueplus;

import androidx.fragment.app.Fragment;

public interface IMainActivity {
    void replaceFragment(Fragment fragment, boolean addToBackStack, boolean clearBackStack, int transition, String tag);

    void popToHome();
}
