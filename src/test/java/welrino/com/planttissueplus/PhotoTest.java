/*
 * Runs the photo part of the info screen end to end under Robolectric, with native graphics so
 * that real JPEGs are encoded and decoded. The camera is an activity registered only in the shadow
 * package manager, and the gallery is the Gallery content provider, whose single row names a file.
 * Results are fed back with receiveResult, and the sample's picture list is read once and checked
 * after every step. The checks cover the counter label, the limit of two photos, viewing a photo
 * full size, removing one, and a picked file that can't be read.
 */
package welrino.com.planttissueplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import welrino.com.planttissueplus.app.Application;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /** The gallery's content provider: a picked image's row names its file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; every query answers
         * with this path whatever URI it is given.
         */
        static String path;

        /**
         * Returning true marks the provider as loaded, so it can be queried.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are never used by this test: insert returns null, and delete and update change
         * nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Fills a 64x48 bitmap with one colour, compresses it to JPEG at quality 90 and closes the
     * stream, so the stream can't be used again afterwards.
     */
    private static void writeJpeg(OutputStream out, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        out.write(jpeg.toByteArray());
        out.close();
    }

    /**
     * Matches the item by its toString text in the latest AlertDialog, clicks it and idles. A
     * missing label fails at once.
     */
    private static void choose(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (item.equals(dialog.getListView().getAdapter().getItem(i).toString())) {
                dialog.getListView().performItemClick(null, i, i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    @Test
    public void takeChooseViewAndRemovePhotos() throws Exception {
        TestApp app = new TestApp(true);
        // Granting these up front keeps a permission request from standing between the tap and the
        // intent.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("test.camera", "CameraActivity");
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With this filter the ACTION_IMAGE_CAPTURE intent in the default category resolves to the
        // registered camera activity.
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        ShadowActivity activity = shadowOf(app.activity);
        SampleTest.openInfo(app);
        List<String> pictures = Application.getCurrentSample().getPictures();

        // take a photo: the camera writes it where the app's file provider points
        app.click(R.id.textImageCounter);
        // Under two photos, tapping the counter opens the choice dialog.
        choose("Take Photo");
        Intent capture = activity.getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera: writes a red JPEG to the EXTRA_OUTPUT URI before reporting RESULT_OK
        // with no data.
        writeJpeg(app.activity.getContentResolver().openOutputStream(output), Color.RED);
        activity.receiveResult(capture, Activity.RESULT_OK, null);
        TestApp.idle();
        assertEquals(1, pictures.size());
        // The counter shows the count over the limit of two.
        assertEquals("Add Photo (1/2)", ((TextView) app.view(R.id.textImageCounter)).getText().toString());

        // choose one from the gallery
        File picked = new File(app.activity.getCacheDir(), "picked.jpg");
        // Blue here and red for the camera shot tell the two photos apart after decoding.
        writeJpeg(new FileOutputStream(picked), Color.BLUE);
        Gallery.path = picked.getPath();
        app.click(R.id.textImageCounter);
        choose("Choose from Library");
        Intent chooser = activity.getNextStartedActivityForResult().intent;
        // A gallery pick starts a chooser, and the ACTION_PICK intent travels inside it as
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The returned URI is answered by Gallery with the blue file's path.
        activity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/images/1")));
        TestApp.idle();
        assertEquals(2, pictures.size());
        assertEquals(Color.BLUE, center(pictures.get(1)));
        // At the limit the label switches from Add Photo to Photos.
        assertEquals("Photos (2/2)", ((TextView) app.view(R.id.textImageCounter)).getText().toString());

        // at two photos the counter adds none
        android.app.Dialog last = ShadowDialog.getLatestDialog();
        app.click(R.id.textImageCounter);
        // The same dialog still being the latest proves that the tap opened no new one.
        assertSame(last, ShadowDialog.getLatestDialog());

        // a tap on the first photo: view it full size, then remove it
        RecyclerView photos = app.view(R.id.listPhotos);
        // One row for each photo; the first row is the red camera shot.
        assertEquals(2, photos.getChildCount());
        photos.getChildAt(0).performClick();
        TestApp.idle();
        choose("View Photo");
        View fullScale = app.view(R.id.layoutFullScale);
        // View Photo shows the full-scale overlay with a drawable set, and tapping the overlay
        // hides it as GONE.
        assertEquals(View.VISIBLE, fullScale.getVisibility());
        assertNotNull(((ImageView) app.view(R.id.imageFullScale)).getDrawable());
        fullScale.performClick();
        assertEquals(View.GONE, fullScale.getVisibility());

        photos.getChildAt(0).performClick();
        TestApp.idle();
        choose("Remove This Photo");
        assertEquals(1, pictures.size());
        // Removing the first photo moves the blue one to index 0.
        assertEquals(Color.BLUE, center(pictures.get(0)));
        assertEquals("Add Photo (1/2)", ((TextView) app.view(R.id.textImageCounter)).getText().toString());

        // a picked image that can't be read adds nothing and says so
        Gallery.path = new File(app.activity.getCacheDir(), "missing.jpg").getPath();
        app.click(R.id.textImageCounter);
        choose("Choose from Library");
        chooser = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/images/2")));
        TestApp.idle();
        assertEquals(1, pictures.size());
        // The failed load adds no picture and shows this toast instead.
        assertEquals("The photo could not be loaded.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The colour at the centre of a photo as the sample holds it (base64 JPEG). */
    private static int center(String base64) {
        // Decodes the stored base64 and samples the middle pixel. Strong blue with little red
        // counts as BLUE, strong red counts as RED, and anything else is returned raw so that a
        // failing assert shows it. The thresholds absorb JPEG loss: a decoded 0xFF0101FE has blue
        // 254 and red 1, so it counts as BLUE.
        Bitmap bitmap = InfoFragment.decodeBase64(base64);
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.blue(pixel) > 200 && Color.red(pixel) < 50 ? Color.BLUE : Color.red(pixel) > 200 ? Color.RED : pixel;
    }
}
