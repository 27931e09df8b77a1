package welrino.com.planttissueplus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import welrino.com.planttissueplus.app.Application;
import welrino.com.planttissueplus.util.StringUtils;

public class PlantTissuePlusActivity extends AppCompatActivity implements IMainActivity {

    private static final String TAG = "mainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_plant_tissue_plus);

        // Starts on HomeFragment but tags it and its back stack entry with LoginFragment.LOGIN, so
        // that is the tag to look up for the first screen. A recreated activity (e.g. after a
        // rotation) gets its screens back from the saved state instead.
        if (savedInstanceState == null) {
            replaceFragment(new HomeFragment(), true, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, LoginFragment.LOGIN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_plant_tissue_plus, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void replaceFragment(Fragment newFragment, boolean addToBackStack, boolean clearStack, int transition, String tag) {

        Log.i(TAG, "Initializing Fragment Transaction");

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Pops one entry before adding, so with clearStack the new fragment takes the place of the
        // top entry instead of stacking on it.
        if (clearStack) {
            fragmentManager.popBackStackImmediate();  // get rid of any stale fragments
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Log.i(TAG, "Replacing the fragment and calling backstack");

        // Uses add, not replace, so earlier fragments stay attached under the new one until their
        // back stack entries are popped.
        transaction.add(R.id.fragment, newFragment, tag);

        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }

        Log.i(TAG, "setting the transition");

        // TRANSIT_UNSET (-1) means no transition; the fragment library fails on it as a transit.
        if (transition != FragmentTransaction.TRANSIT_UNSET) {
            transaction.setTransition(transition);
        }

        // Commit the transaction
        Log.i(TAG, "Commiting Transaction");

        transaction.commit();

        // After every navigation the soft keyboard is hidden; with no focused view a new detached
        // View stands in to supply a window token.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // Activity dummy control so we have a default control.
        View currentControl = getCurrentFocus();

        if (currentControl == null) {
            currentControl = new View(this);
        }

        // Hide the soft keyboard.
        imm.hideSoftInputFromWindow(
                currentControl.getWindowToken(),
                0);
    }

    /**
     * Pops every back stack entry, then adds a fresh HomeFragment on the back stack with the tag
     * HOME, so Back from home hits the single-entry case in onBackPressed.
     */
    @Override
    public void popToHome() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStacks = fragmentManager.getBackStackEntryCount();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        while (backStacks > 0) {
            // popBackStack is asynchronous, so these pops run after this method returns, ordered
            // before the HomeFragment transaction that follows.
            fragmentManager.popBackStack();

            backStacks--;
        }

        transaction.commit();

        replaceFragment(new HomeFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, HomeFragment.HOME);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        // Only a scan with non-empty contents goes on; a cancelled or empty scan leaves the
        // current screen in place.
        if (scanResult != null && !StringUtils.isNullOrEmpty(scanResult.getContents())) {
            // Writes the barcode into the current sample before the profile list opens, since that
            // screen copies the barcode from it.
            Application.getCurrentSample().setBarcode(scanResult.getContents());
            replaceFragment(new ProfileListFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, ProfileListFragment.PROFILE);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStacks = fragmentManager.getBackStackEntryCount();

        // With one entry left, popping would leave the container empty, so the activity finishes
        // instead.
        if (backStacks == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
