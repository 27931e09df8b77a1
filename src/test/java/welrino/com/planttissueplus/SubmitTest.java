/*
 * Robolectric tests of sending a sample: straight from the package screen, through review, as a
 * saved profile, and through the queue of unsubmitted samples. Each test runs the activity against
 * the local lab service. It reads what the service stored through service.samples(), and what
 * stayed queued from the JSON map in preferences. Connectivity is switched by setting or clearing
 * the shadow ConnectivityManager's active network. Fields added while offline get a local id, and
 * submitting is expected to replace it with the service's id.
 */
package welrino.com.planttissueplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import welrino.com.planttissueplus.api.ApiManager;
import welrino.com.planttissueplus.app.Application;
import welrino.com.planttissueplus.model.Field;
import welrino.com.planttissueplus.model.Response;
import welrino.com.planttissueplus.model.Sample;
import welrino.com.planttissueplus.util.PreferenceUtils;
import welrino.com.planttissueplus.util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class SubmitTest {

    /** Logged in, location permitted and known, on the package screen of a Field 1 sample at stage VT. */
    private static TestApp openPackages() throws Exception {
        // The permission and a last known GPS fix are set before the sample screens open, so the
        // sample can carry a location; 43.5 comes back later as the stored latitude.
        TestApp app = new TestApp(true);
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(43.5);
        location.setLongitude(-96.7);
        shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // The sample info screen, growth stage VT and Next lead to the package list.
        SampleTest.openInfo(app);
        app.click(R.id.layoutGrowthStage);
        SampleTest.pick("VT");
        app.click(R.id.buttonNext);
        app.waitForTop(TestsFragment.class);
        ListView list = app.view(R.id.list);
        // The list counts as ready only when the adapter has three packages and all three rows are
        // laid out, because packageBox reads the row views themselves.
        TestApp.waitFor(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
        return app;
    }

    private static CheckBox packageBox(TestApp app, int row) {
        ListView list = app.view(R.id.list);
        // getChildAt indexes laid-out row views, not adapter positions, so row must be on screen;
        // with three rows all are.
        return list.getChildAt(row).findViewById(R.id.checkboxProfile);
    }

    /**
     * Online installs a connected Wi-Fi NetworkInfo as the active network. Offline installs none,
     * so getActiveNetworkInfo returns null.
     */
    static void setOnline(TestApp app, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    private static JsonObject stored(TestApp app, String barcode) {
        // Linear scan by barcode over everything the service accepted; null means the service
        // never stored that barcode.
        for (com.google.gson.JsonElement sample : app.service.samples()) {
            if (sample.getAsJsonObject().get("barcode").getAsString().equals(barcode)) return sample.getAsJsonObject();
        }
        return null;
    }

    private static Map<String, Sample> queue(TestApp app) {
        // The queue is a JSON map from barcode to Sample, kept under a key that starts with the
        // user name, so a barcode appears in it at most once.
        String json = PreferenceUtils.getPrefString(app.activity, TestApp.USER + "JSON_UNSUBMITTED_SAMPLES");
        return new com.google.gson.Gson().fromJson(json, new com.google.gson.reflect.TypeToken<java.util.HashMap<String, Sample>>(){}.getType());
    }

    /** A field of North Farm added while offline; its local (negative) id. */
    private static long offlineField(TestApp app, String name) throws Exception {
        // Added while offline so ApiManager keeps the field locally. Farm 10 is the farm whose
        // field list the tests read back with allFieldsByFarmID(10L). Connectivity is back on
        // before returning, so callers start online.
        setOnline(app, false);
        Field field = new Field();
        field.setDescription(name);
        field.setFarmID(10L);
        long id = new ApiManager(app.activity).addField(field).getItem().getId();
        setOnline(app, true);
        return id;
    }

    /** Sends a sample through ApiManager, which queues it when offline. */
    private static Response<Sample> send(TestApp app, String code, Long fieldId, Long packageId) throws Exception {
        // Only barcode, field and package are set. Passing a null package makes a sample that
        // LabService refuses with 400 NO_PACKAGE.
        Sample sample = new Sample();
        sample.setBarcode(code);
        sample.setFieldID(fieldId);
        sample.setPackageID(packageId);
        return new ApiManager(app.activity).submitSample(sample);
    }

    @Test
    public void submitOnlineWithOnePackageAndLocationThenBarcodeInUseStays() throws Exception {
        TestApp app = openPackages();
        String code = Application.getCurrentSample().getBarcode();
        ListView list = app.view(R.id.list);
        // The first package row is expected to be titled Corn.
        assertEquals("Corn", ((TextView) list.getChildAt(0).findViewById(R.id.textTitle)).getText().toString());

        // With no package ticked, Submit only shows a toast and stays on this screen.
        app.click(R.id.buttonSubmit);
        assertEquals("You must select a package.", ShadowToast.getTextOfLatestToast());

        packageBox(app, 1).setChecked(true);
        TestApp.idle();
        // Ticking row 2 after row 1 unticks row 1, so only one package is selected at a time. The
        // sample's package id follows the last tick, 2 here.
        packageBox(app, 2).setChecked(true);
        TestApp.idle();
        assertFalse(packageBox(app, 1).isChecked());
        assertEquals(Long.valueOf(2), Application.getCurrentSample().getPackageID());

        // the button stays off while the sample is on its way, so a second tap sends nothing
        app.view(R.id.buttonSubmit).performClick();
        assertFalse(app.view(R.id.buttonSubmit).isEnabled());
        app.waitForTop(HomeFragment.class);
        assertEquals(code + " submitted.", ShadowToast.getTextOfLatestToast());
        // The stored sample carries the ticked package, the latitude from the faked GPS fix and
        // the stage picked. The emergence date is checked by its day prefix only.
        JsonObject sample = stored(app, code);
        assertEquals(2, sample.get("packageID").getAsInt());
        assertEquals("43.5", sample.get("latitude").getAsString());
        assertEquals("VT", sample.get("stageOfGrowth").getAsString());
        assertTrue(sample.get("fiftyPctEmergenceDate").getAsString().startsWith("2026-05-04T"));

        // the same barcode again: the service's message shows and the screen stays
        Application.setCurrentSample(null);
        SampleTest.openInfo(app);
        app.click(R.id.layoutGrowthStage);
        SampleTest.pick("V6");
        app.click(R.id.buttonNext);
        app.waitForTop(TestsFragment.class);
        // The new sample is given the barcode already stored, so LabService answers 409 with
        // BARCODE_IN_USE. The test expects that message as a toast, the progress hidden, and
        // Submit enabled again so the user can retry.
        Application.getCurrentSample().setBarcode(code);
        Application.getCurrentSample().setPackageID(1L);
        app.click(R.id.buttonSubmit);
        TestApp.waitFor(() -> "This barcode is in use. Generate a new barcode.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.top() instanceof TestsFragment);
        assertEquals(View.GONE, app.view(R.id.submitProgress).getVisibility());
        assertTrue(app.view(R.id.buttonSubmit).isEnabled());
    }

    @Test
    public void saveAsProfileThenSubmitOffline() throws Exception {
        TestApp app = openPackages();
        String code = Application.getCurrentSample().getBarcode();
        packageBox(app, 1).setChecked(true);
        // The save-as-profile checkbox is reached by position, as the third child of the list's
        // parent, so reordering that layout breaks this line.
        ViewGroup screen = (ViewGroup) app.view(R.id.list).getParent();
        ((CheckBox) screen.getChildAt(2)).setChecked(true);
        // Offline before Submit, so the sample goes to the queue instead of to the service.
        setOnline(app, false);

        app.click(R.id.buttonSubmit);
        // With the profile box ticked, Submit first shows the profile name panel. The sample is
        // sent only from buttonProfileSubmit.
        assertEquals(View.VISIBLE, app.view(R.id.layoutProfile).getVisibility());
        ((EditText) app.view(R.id.textProfileName)).setText("Corn VT");
        app.click(R.id.buttonProfileSubmit);
        app.waitForTop(HomeFragment.class);

        // The profile is saved locally even when offline. The queue holds the sample under its
        // barcode with package 1, and the service has nothing under that barcode.
        assertEquals("Not Online.  Sample has been added to queue.", ShadowToast.getTextOfLatestToast());
        assertEquals("Corn VT", new ApiManager(app.activity).getProfiles().get(0).getName());
        assertEquals(Long.valueOf(1), queue(app).get(code).getPackageID());
        assertNull(stored(app, code));
    }

    @Test
    public void reviewEditsRowsAndSubmit() throws Exception {
        TestApp app = openPackages();
        String code = Application.getCurrentSample().getBarcode();
        packageBox(app, 1).setChecked(true);
        // With a package ticked, Review opens a summary of the sample built in openPackages (Field
        // 1, stage VT).
        app.click(R.id.buttonReview);
        app.waitForTop(ReviewFragment.class);
        assertEquals("Field 1", ((TextView) app.view(R.id.textField)).getText().toString());
        assertEquals("VT", ((TextView) app.view(R.id.textGrowthStage)).getText().toString());

        // a row goes back to the screen that sets it; back returns
        app.click(R.id.viewFarm);
        app.waitForTop(FarmsFragment.class);
        app.click(R.id.imageBack);
        assertTrue(app.top() instanceof GrowersFragment);
        app.click(R.id.textCancel);
        app.waitForTop(HomeFragment.class);

        // Review is opened directly over home with the current sample still set. Setting the
        // description to "old" first shows that the text typed on the review screen, not the
        // sample's earlier value, is what gets sent.
        Application.getCurrentSample().setSampleDescription("old");
        app.activity.replaceFragment(new ReviewFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, ReviewFragment.REVIEW);
        app.waitForTop(ReviewFragment.class);
        ((EditText) app.view(R.id.textSampleDescription)).setText("Youngest mature leaves");
        ((EditText) app.view(R.id.textAdditionalInformation)).setText("Dry week");
        app.view(R.id.buttonSubmit).performClick();
        assertFalse(app.view(R.id.buttonSubmit).isEnabled());
        app.waitForTop(HomeFragment.class);
        assertEquals(code + " submitted.", ShadowToast.getTextOfLatestToast());
        assertEquals("Youngest mature leaves", stored(app, code).get("sampleDescription").getAsString());
        assertEquals("Dry week", stored(app, code).get("additionalInformation").getAsString());
    }

    @Test
    public void reviewOfAProfileAndLocationAskedAgainAfterADenial() throws Exception {
        TestApp app = openPackages();
        packageBox(app, 1).setChecked(true);
        // Location is denied but a rationale is due, so the app is expected to ask for it again.
        shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        // saved as a profile on the way to review: asked for location once more, then review opens
        ViewGroup screen = (ViewGroup) app.view(R.id.list).getParent();
        ((CheckBox) screen.getChildAt(2)).setChecked(true);
        app.click(R.id.buttonReview);
        ((EditText) app.view(R.id.textProfileName)).setText("Corn VT");
        app.click(R.id.buttonProfileSubmit);
        // The activity's request is answered by hand: the permission is granted in the shadow, and
        // 0 (PackageManager.PERMISSION_GRANTED) is passed to onRequestPermissionsResult.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        // idleFor moves the main looper clock a second ahead, so work posted with a delay after
        // the grant also runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        app.waitForTop(ReviewFragment.class);
        // Exactly one profile exists, so saving on the way to review stored it once.
        assertEquals(1, new ApiManager(app.activity).getProfiles().size());

        // a profile back on the package screen goes to review too
        Application.setCurrentSample(new ApiManager(app.activity).getProfiles().get(0));
        app.activity.replaceFragment(new TestsFragment(), true, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, TestsFragment.TESTS);
        app.waitForTop(TestsFragment.class);
        app.click(R.id.buttonReview);
        app.waitForTop(ReviewFragment.class);
    }

    @Test
    public void forbiddenTwiceKeepsQueuedSamplesAndTheOfflineField() throws Exception {
        TestApp app = new TestApp(true);
        ApiManager api = new ApiManager(app.activity);
        // Two samples are queued offline, one on the local field and one on field 100.
        long localId = offlineField(app, "Offline Field");
        setOnline(app, false);
        send(app, "S-1", localId, 1L);
        send(app, "S-2", 100L, 1L);
        setOnline(app, true);
        // forgetTokens makes LabService answer 403 to the token the app holds. The stored password
        // no longer matches the service's user, so logging in again cannot get a new token.
        app.service.forgetTokens();
        PreferenceUtils.setPrefString(app.activity, Prefs.PASSWORD, "changed");

        // submitAllSamples is expected to return how many samples were not sent, 2 here. Both stay
        // queued, the local field keeps its local id as farm 10's third field, and the service
        // stored nothing.
        assertEquals(2, api.submitAllSamples());
        assertEquals(2, queue(app).size());
        assertEquals(localId, (long) api.allFieldsByFarmID(10L).get(2).getId());
        assertEquals(0, app.service.samples().size());
    }

    @Test
    public void samplesSharingAnOfflineFieldAreAllSent() throws Exception {
        TestApp app = new TestApp(true);
        // Two local fields: A is shared by two queued samples, B by one queued sample and one sent
        // later.
        long a = offlineField(app, "Offline Field A");
        long b = offlineField(app, "Offline Field B");
        setOnline(app, false);
        send(app, "A-1", a, 1L);
        send(app, "A-2", a, 1L);
        send(app, "B-1", b, 1L);
        setOnline(app, true);

        // B-2 sent at once posts field B, which B-1 in the queue shares
        assertTrue(send(app, "B-2", b, 1L).success());

        // LabService gives each posted field a new id, one more than the highest. Equal field ids
        // within each pair therefore show that each local field was posted once and its new id
        // reused for every sample on it.
        assertEquals(0, new ApiManager(app.activity).submitAllSamples());
        assertEquals(0, queue(app).size());
        assertEquals(stored(app, "A-1").get("fieldID"), stored(app, "A-2").get("fieldID"));
        assertEquals(stored(app, "B-2").get("fieldID"), stored(app, "B-1").get("fieldID"));
    }

    @Test
    public void submitPostsAnOfflineFieldFirstAndSendsItsNewId() throws Exception {
        TestApp app = new TestApp(true);
        // Sent while online, the sample on the local field is expected to go out with a positive
        // service id. Farm 10's third field is expected to carry that same id afterwards.
        long localId = offlineField(app, "Late Field");
        assertTrue(send(app, "F-1", localId, 1L).success());
        long sent = stored(app, "F-1").get("fieldID").getAsLong();
        assertTrue(sent > 0);
        assertEquals(sent, (long) new ApiManager(app.activity).allFieldsByFarmID(10L).get(2).getId());
    }

    @Test
    public void unsubmittedSamplesListSubmitAllAndOffline() throws Exception {
        TestApp app = new TestApp(true);
        ApiManager api = new ApiManager(app.activity);
        // Q-3 is stored online first, so its queued copy later meets a 409 from the service.
        send(app, "Q-3", 100L, 1L);
        long localId = offlineField(app, "Offline Field");
        setOnline(app, false);
        send(app, "Q-1", localId, 1L);
        // Q-2 has no package, so the service refuses it with 400 and it is the one expected to
        // stay queued.
        send(app, "Q-2", 100L, null);
        send(app, "Q-3", 100L, 1L);

        app.click(R.id.unsubmittedButton);
        app.waitForTop(UnsubmittedSamplesFragment.class);
        TestApp.waitFor(() -> SampleTest.rows(app).size() == 3);
        // While offline the list's cancel text reads Offline, and tapping it only shows a toast.
        assertEquals("Offline", ((TextView) app.view(R.id.textCancel)).getText().toString());
        app.click(R.id.textCancel);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are not online."));
        // Searching for "q-2" in lower case finds the one Q-2 row; clearing the search brings back
        // all three rows.
        SampleTest.search(app, "q-2");
        assertEquals(1, SampleTest.rows(app).size());
        SampleTest.search(app, "");

        setOnline(app, true);
        // Online Submit All leaves only Q-2. The duplicate Q-3 leaves the queue and is not
        // counted, so the toast reports 1 failure.
        app.click(R.id.textCancel);
        TestApp.waitFor(() -> SampleTest.rows(app).size() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was an issue submitting 1 samples."));
        assertTrue(SampleTest.rows(app).get(0).startsWith("Q-2"));
        assertEquals(1, queue(app).size());
        // Q-1's local field was posted first and replaced by a service id, which getField finds
        // under farm 10 with its description. dateSampled is sent as an ISO 8601 UTC timestamp.
        long fieldId = stored(app, "Q-1").get("fieldID").getAsLong();
        assertTrue(fieldId > 0);
        assertEquals("Offline Field", api.getField(10L, fieldId).getDescription());
        assertTrue(stored(app, "Q-1").get("dateSampled").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT[0-9:.]+Z"));

        // Tapping the remaining row opens review with Q-2 as the current sample, flagged as a
        // resubmit.
        app.clickRow(2, 3);
        app.waitForTop(ReviewFragment.class);
        assertEquals("Q-2", Application.getCurrentSample().getBarcode());
        assertTrue(Application.getCurrentSample().getIsResubmit());

        // leaving the list while Submit All runs: Q-4 goes, Q-2 fails, and the screen is gone
        setOnline(app, false);
        send(app, "Q-4", 100L, 1L);
        setOnline(app, true);
        app.click(R.id.imageBack);
        app.waitForTop(UnsubmittedSamplesFragment.class);
        // Holding the service's lock blocks its synchronized serve, so Submit All cannot finish
        // before back is tapped and the list leaves mid-run.
        synchronized (app.service) {
            app.view(R.id.textCancel).performClick();
            app.click(R.id.imageBack);
        }
        // The queue drops to one once Q-4 is sent. The sleep and idle let the finished run post
        // its results to the main thread after the list is gone.
        TestApp.waitFor(() -> queue(app).size() == 1);
        Thread.sleep(100);
        TestApp.idle();
        assertTrue(app.top() instanceof HomeFragment);
        // No receiver for connectivity changes is expected to remain registered once the list has
        // gone.
        Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
        assertEquals(0, shadowOf(app.activity.getApplication()).getReceiversForIntent(change).size());
    }
}
