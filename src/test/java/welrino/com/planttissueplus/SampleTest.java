/*
 * Robolectric tests for the sampling flow from the home screen. They cover generating or scanning
 * a code, choosing a profile or a new sample, walking growers, farms and fields with search,
 * adding fields online, offline and while leaving the screen, and filling the info screen. The
 * static helpers here are also called by LoginTest and PhotoTest to reach the fields or info
 * screen. Checks go through the current sample that Application holds, ApiManager's local store,
 * and the views of the fragment on top. List positions 0 and 1 are not data rows, and position 1
 * holds the search box.
 */
package welrino.com.planttissueplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import welrino.com.planttissueplus.api.ApiManager;
import welrino.com.planttissueplus.app.Application;
import welrino.com.planttissueplus.model.Field;
import welrino.com.planttissueplus.model.Profile;
import welrino.com.planttissueplus.model.Sample;

@RunWith(RobolectricTestRunner.class)
public class SampleTest {

    /** Generates a code on home and accepts it; returns the code. */
    static String generate(TestApp app) {
        app.click(R.id.generateButton);
        // The code is read from the dialog before the positive button is pressed, because
        // accepting dismisses it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String code = ((TextView) dialog.findViewById(R.id.generatedCodeTextView)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the navigation that follows the accept run.
        TestApp.idle();
        return code;
    }

    /** From home with no profiles: generate, Green Acres, then the farm at the given row. */
    static void openFields(TestApp app, int farm) throws Exception {
        generate(app);
        app.waitForTop(GrowersFragment.class);
        // Position 2 is the first data row, which is Green Acres while the list has no filter.
        app.clickRow(2, 4);
        app.waitForTop(FarmsFragment.class);
        // Adding 1 turns the 1-based farm number into an adapter position, so farm 2 taps position
        // 3.
        app.clickRow(1 + farm, 4);
        app.waitForTop(FieldsFragment.class);
    }

    /** Opens the info screen for Field 1 of North Farm (Corn, Pioneer 1197, 50% emergence 05/04/2026). */
    static void openInfo(TestApp app) throws Exception {
        openFields(app, 1);
        // The first field at position 2 opens its info screen.
        app.clickRow(2, 4);
        app.waitForTop(InfoFragment.class);
    }

    /** Taps the row with the given text in the dialog that shows last. */
    static void pick(String text) {
        // Rows are matched by getDescription, so every item must be IDescriptable. The click
        // passes the position as both position and id.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_selection);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((welrino.com.planttissueplus.model.IDescriptable) list.getAdapter().getItem(i)).getDescription())) {
                list.performItemClick(null, i, i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Collects descriptions from position 2 on, so a list with no data rows gives [].
     */
    static List<String> rows(TestApp app) {
        ListView list = app.view(R.id.list);
        List<String> rows = new java.util.ArrayList<>();
        for (int i = 2; i < list.getAdapter().getCount(); i++) {
            rows.add(((welrino.com.planttissueplus.model.IDescriptable) list.getAdapter().getItem(i)).getDescription());
        }
        return rows;
    }

    /**
     * Child 1 is the search EditText. getChildAt counts visible children, so this relies on the
     * list showing its top.
     */
    static void search(TestApp app, String text) {
        ListView list = app.view(R.id.list);
        ((EditText) list.getChildAt(1)).setText(text);
        TestApp.idle();
    }

    @Test
    public void generateShowsCodeWithSuffixAndOpensGrowersWithoutProfiles() throws Exception {
        TestApp app = new TestApp(true);
        String code = generate(app);
        // Three hex digits, a dash, three more and then the AG suffix stored at login, for example
        // 1A3-F0C-AG.
        assertTrue(code, code.matches("[0-9A-F]{3}-[0-9A-F]{3}-AG"));
        app.waitForTop(GrowersFragment.class);
        // The accepted code becomes the sample's barcode and is shown on the growers screen.
        assertEquals(code, Application.getCurrentSample().getBarcode());
        assertEquals(code, ((TextView) app.view(R.id.textBarcode)).getText().toString());

        // a phone whose language writes AM/PM otherwise still gets the time part
        Locale locale = Locale.getDefault();
        // The default locale is restored in finally so that no later test runs under zh_CN.
        try {
            Locale.setDefault(Locale.CHINA);
            assertTrue(Application.generateCode(app.activity).matches("[0-9A-F]{3}-[0-9A-F]{3}-AG"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void scanResultOpensProfilesAndCancelledScanStaysHome() throws Exception {
        TestApp app = new TestApp(true);
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "ScanActivity");
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With this filter the scanButton's SCAN intent resolves to the registered scanner
        // activity.
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        ShadowActivity activity = shadowOf(app.activity);

        app.click(R.id.scanButton);
        Intent scan = activity.getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // A cancelled scan leaves home in place and starts no sample.
        activity.receiveResult(scan, Activity.RESULT_CANCELED, null);
        TestApp.idle();
        assertTrue(app.top() instanceof HomeFragment);

        app.click(R.id.scanButton);
        scan = activity.getNextStartedActivityForResult().intent;
        // The SCAN_RESULT extra becomes the barcode unchanged. With no saved profiles the flow
        // goes straight to growers.
        activity.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "LAB-0042"));
        app.waitForTop(GrowersFragment.class);
        assertEquals("LAB-0042", Application.getCurrentSample().getBarcode());
    }

    @Test
    public void profilesListOpenAndDelete() throws Exception {
        TestApp app = new TestApp(true);
        Profile saved = new Profile();
        saved.setName("Corn V6");
        saved.setGrowerName("Green Acres");
        saved.setFarmID(10L);
        saved.setCropName("Corn");
        // The profile is saved before generating, so the generate step finds one and opens the
        // profile list.
        new ApiManager(app.activity).saveProfile(saved);

        String code = generate(app);
        app.waitForTop(ProfileListFragment.class);
        // Polls until both rows show: the fixed New Sample row and the one saved profile.
        TestApp.waitFor(() -> rows(app).size() == 2);
        assertEquals("[New Sample, Corn V6]", rows(app).toString());

        // a long press asks; No keeps the profile
        ListView list = app.view(R.id.list);
        // Calls the listener directly at position 3, the profile that follows New Sample at 2.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Delete Profile?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // No dismisses the question and leaves one profile stored.
        TestApp.idle();
        assertEquals(1, new ApiManager(app.activity).getProfiles().size());

        // a profile opens review with its values and the code
        app.clickRow(3, 4);
        app.waitForTop(ReviewFragment.class);
        assertEquals("Green Acres", ((TextView) app.view(R.id.textGrower)).getText().toString());
        assertEquals("Corn", ((TextView) app.view(R.id.textCrop)).getText().toString());
        assertEquals(code, Application.getCurrentSample().getBarcode());

        // New Sample starts a blank sample with the code; Yes deletes the profile
        app.click(R.id.imageBack);
        app.clickRow(2, 4);
        app.waitForTop(GrowersFragment.class);
        assertNull(Application.getCurrentSample().getCropName());
        assertEquals(code, Application.getCurrentSample().getBarcode());
        // Back again on the profile list, Yes deletes the profile, leaving none stored and only
        // New Sample listed.
        app.click(R.id.imageBack);
        list = app.view(R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(0, new ApiManager(app.activity).getProfiles().size());
        assertEquals("[New Sample]", rows(app).toString());
    }

    @Test
    public void growerFarmFieldListsFilterAndNavigate() throws Exception {
        TestApp app = new TestApp(true);
        generate(app);
        app.waitForTop(GrowersFragment.class);
        TestApp.waitFor(() -> rows(app).size() == 2);
        // The search ignores case and surrounding spaces, so " valley " finds Sunny Valley.
        search(app, " valley ");
        assertEquals("[Sunny Valley]", rows(app).toString());
        // Clearing the search restores both growers before the first one is tapped.
        search(app, "");
        app.clickRow(2, 4);
        app.waitForTop(FarmsFragment.class);
        TestApp.waitFor(() -> rows(app).size() == 2);
        assertEquals("[North Farm, South Farm]", rows(app).toString());
        search(app, "south");
        assertEquals("[South Farm]", rows(app).toString());
        // The filter left South Farm alone, so it sits at position 2.
        app.clickRow(2, 3);
        app.waitForTop(FieldsFragment.class);
        TestApp.waitFor(() -> rows(app).size() == 1);
        assertEquals("[Creek Field]", rows(app).toString());
        // Tapping a farm records its description on the current sample.
        assertEquals("South Farm", Application.getCurrentSample().getFarmDescription());

        app.click(R.id.imageBack);
        assertTrue(app.top() instanceof FarmsFragment);
        // Back from fields lands on farms, and Cancel there returns home.
        app.click(R.id.textCancel);
        app.waitForTop(HomeFragment.class);
    }

    @Test
    public void addFieldOnlineIsPostedAndOfflineIsKeptWithNegativeId() throws Exception {
        TestApp app = new TestApp(true);
        openFields(app, 1);
        TestApp.waitFor(() -> rows(app).size() == 2);

        app.click(R.id.layoutCreateField);
        ((EditText) app.view(R.id.textFieldName)).setText("East Field");
        // Online, the new field is posted. It becomes farm 10's third field and gets an id above
        // 102.
        app.click(R.id.imageAddField);
        TestApp.waitFor(() -> rows(app).contains("East Field"));
        Field posted = new ApiManager(app.activity).allFieldsByFarmID(10L).get(2);
        assertTrue(posted.getId() > 102);

        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, the field is kept locally with a negative id, behind the posted one.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.click(R.id.layoutCreateField);
        ((EditText) app.view(R.id.textFieldName)).setText("Offline Field");
        app.click(R.id.imageAddField);
        TestApp.waitFor(() -> rows(app).contains("Offline Field"));
        Field local = new ApiManager(app.activity).allFieldsByFarmID(10L).get(3);
        assertEquals("Offline Field", local.getDescription());
        assertTrue(local.getId() < 0);

        // leaving the screen while the field is being saved (the service holds the request)
        SubmitTest.setOnline(app, true);
        app.click(R.id.layoutCreateField);
        ((EditText) app.view(R.id.textFieldName)).setText("Late Field");
        // While the test holds app.service's lock, the add is tapped and back is pressed, so the
        // save finishes only after the fields screen is gone. The sleep and idle let that late
        // result arrive, and farms must still be on top.
        synchronized (app.service) {
            app.view(R.id.imageAddField).performClick();
            app.click(R.id.imageBack);
        }
        Thread.sleep(300);
        TestApp.idle();
        assertTrue(app.top() instanceof FarmsFragment);
    }

    @Test
    public void sampleInfoChoicesAndNext() throws Exception {
        TestApp app = new TestApp(true);
        openInfo(app);
        assertEquals("Corn", ((TextView) app.view(R.id.textCrop)).getText().toString());
        // The emergence date of the field is shown as MM/dd/yyyy.
        assertEquals("50% emergence date: 05/04/2026", ((TextView) app.view(R.id.text_field_date)).getText().toString());

        app.click(R.id.buttonNext);
        // Next refuses to go on without a growth stage and says so in a toast.
        assertEquals("Growth Stage is required.", ShadowToast.getTextOfLatestToast());

        // growth stages are only the crop's
        app.click(R.id.layoutGrowthStage);
        // Corn offers two stages in the dialog.
        ListView stages = ShadowDialog.getLatestDialog().findViewById(R.id.list_selection);
        assertEquals(2, stages.getAdapter().getCount());
        pick("VT");
        // Once a stage is chosen, the variety row has alpha 1.
        assertEquals(1f, app.view(R.id.layoutVariety).getAlpha(), 0);

        app.click(R.id.layoutVariety);
        pick("None");
        // None clears the variety to null.
        assertNull(Application.getCurrentSample().getVariety());
        app.click(R.id.layoutVariety);
        pick("New Variety");
        ((EditText) app.view(R.id.textNewVariety)).setText("Dekalb 62");
        // New Variety asks for a name, and the entered text becomes the shown variety.
        app.click(R.id.buttonNewVariety);
        assertEquals("Dekalb 62", ((TextView) app.view(R.id.textVariety)).getText().toString());

        ((CheckBox) app.view(R.id.checkboxSoilSample)).setChecked(true);
        ((EditText) app.view(R.id.textSampleDescription)).setText("Upper leaves");
        // With stage, variety, soil sample and description set, Next opens the tests screen.
        app.click(R.id.buttonNext);
        app.waitForTop(TestsFragment.class);

        Sample sample = Application.getCurrentSample();
        assertEquals("VT", sample.getStageOfGrowth());
        assertEquals("Dekalb 62", sample.getVariety());
        assertTrue(sample.getIsSoliSampleIncluded());
        assertEquals("Upper leaves", sample.getSampleDescription());
        // The field's emergence date is copied into the sample.
        assertEquals("05/04/2026", new SimpleDateFormat("MM/dd/yyyy").format(sample.getFiftyPctEmergenceDate()));
        // The new variety is also stored in the local varieties list, at index 2.
        assertEquals("Dekalb 62", new ApiManager(app.activity).getLocalVarieties().get(2).getDescription());

        // the info screen opened again shows the soil sample as kept
        app.activity.replaceFragment(new InfoFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, InfoFragment.INFO);
        app.waitForTop(InfoFragment.class);
        assertTrue(((CheckBox) app.view(R.id.checkboxSoilSample)).isChecked());
    }

    @Test
    public void cropIsRequiredAndACropWithoutStagesGoesOn() throws Exception {
        TestApp app = new TestApp(true);
        openFields(app, 2);
        // The first field of farm 2 opens with no crop set.
        app.clickRow(2, 3);
        app.waitForTop(InfoFragment.class);
        app.click(R.id.buttonNext);
        // Without a crop, Next is refused with this toast.
        assertEquals("Crop Name is required.", ShadowToast.getTextOfLatestToast());

        app.click(R.id.layoutCrop);
        pick("Potatoes");
        assertEquals("Potatoes", ((TextView) app.view(R.id.textCrop)).getText().toString());
        app.click(R.id.buttonNext);
        // Potatoes has no growth stages, so Next goes on without one.
        app.waitForTop(TestsFragment.class);
        assertEquals("Potatoes", Application.getCurrentSample().getCropName());
    }
}
