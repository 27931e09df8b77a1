package welrino.com.planttissueplus;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import welrino.com.planttissueplus.app.Application;

@RunWith(RobolectricTestRunner.class)
public class SampleTest {

    /** Generates a code on home and accepts it; returns the code. */
    static String generate(TestApp app) {
        app.click(R.id.generateButton);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String code = ((android.widget.TextView) dialog.findViewById(R.id.generatedCodeTextView)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        return code;
    }

    /** From home with no profiles: generate, Green Acres, then the farm at the given row. */
    static void openFields(TestApp app, int farm) throws Exception {
        generate(app);
        app.waitForTop(GrowersFragment.class);
        app.clickRow(2, 4);
        app.waitForTop(FarmsFragment.class);
        app.clickRow(1 + farm, 4);
        app.waitForTop(FieldsFragment.class);
    }

    @Test
    public void generateShowsCodeWithSuffixAndOpensProfiles() throws Exception {
        TestApp app = new TestApp(true);
        String code = generate(app);
        assertEquals(true, code.matches("[0-9A-F]{3}-[0-9A-F]{3}-AG"));
        assertEquals(code, Application.getCurrentSample().getBarcode());
        app.waitForTop(GrowersFragment.class);
    }
}
