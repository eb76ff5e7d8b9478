/*
 * Robolectric tests of the barcode scanner dialog: a known code adds its item again, an unknown
 * one asks the user for a name, and a blank frame does nothing. setUp seeds the backend with one
 * barcoded item and syncs it. It then grants camera permission and a back camera and opens the
 * main list. The add button's intent starts the scanner activity. Tests draw EAN-13 bars into
 * greyscale frames and feed them straight to the fragment's preview callback.
 */
package scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.click;
import static se.melroro.UiTestSupport.waitFor;
import static se.melroro.UiTestSupport.waitForDialog;
import static se.melroro.UiTestSupport.waitForText;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import se.melroro.MelroroActivity;
import se.melroro.R;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.items.datamodels.Item;
import se.melroro.lists.ListsTestSupport;
import se.melroro.scanner.ScannerActivity;

// Instrumented, so that Robolectric stands in for the native library the fragment loads (iconv,
// which zbar needs on a device) by skipping System.loadLibrary.
@Config(instrumentedPackages = "scanner.ScannerDialogFragment")
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private ListsTestSupport t;
    private ScannerDialogFragment scanner;
    private Camera camera;

    @Before
    public void setUp() {
        t = new ListsTestSupport().withItems();
        // The stand-in learns a barcode's name from an item added with it.
        t.server.addItem("Coffee beans", t.list.id, 0, "7310000000003", ServerModels.BarcodeType.EAN13, null, ServerModels.ItemSource.Barcode);
        t.sync();
        // Starting from exactly one local item makes the counts in the tests exact.
        waitFor(() -> t.localItems().size() == 1);

        // Without the permission, the camera feature and a registered back camera, the scanner
        // would have no camera to open.
        shadowOf(t.app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(t.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        MelroroActivity list = Robolectric.buildActivity(MelroroActivity.class).setup().get();
        // The item must be shown before the add button is used.
        waitForText(list, "Coffee beans");
        click(list.findViewById(R.id.list_add_button));
        Intent intent = shadowOf(list).getNextStartedActivity();
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        // The scanner fragment is the first fragment of the activity.
        scanner = (ScannerDialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // Used to read the preview size and passed as the callback's camera argument.
        camera = Camera.open(0);
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
        t.stop();
    }

    /** The camera sees the code (none for null); a code counts after five equal reads. */
    private void show(String code) {
        // Five equal frames in a row meet the five-read rule.
        for (int i = 0; i < 5; i++) {
            scanner.previewCallback.onPreviewFrame(frame(code), camera);
        }
    }

    /** A white greyscale preview frame, of the camera's preview size, with the EAN-13 drawn across it. */
    private byte[] frame(String code) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // One byte per pixel, all set to white first.
        byte[] frame = new byte[size.width * size.height];
        Arrays.fill(frame, (byte) 255);
        if (code != null) {
            // The bars are scaled to fill the whole frame.
            BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, size.width, size.height);
            for (int i = 0; i < frame.length; i++) {
                // Byte i is column i % width and row i / width; with width 640, i = 1300 is column
                // 20 of row 2. A set bit is painted black.
                if (bars.get(i % size.width, i / size.width)) {
                    frame[i] = 0;
                }
            }
        }
        return frame;
    }

    private long count(String text) {
        // Counts local items by their local text, so adding the same item again shows as 2.
        return t.localItems().stream().filter(i -> text.equals(i.text_local)).count();
    }

    @Test
    public void aKnownBarcodeAddsItsItem() {
        show("7310000000003");

        // The seeded item plus the one the scan added.
        waitFor(() -> count("Coffee beans") == 2);
    }

    @Test
    public void anUnknownBarcodeIsNamedByTheUser() {
        // A code with no item on the server, so the scanner has no name for it.
        show("7310000000010");

        AlertDialog naming = (AlertDialog) waitForDialog();
        // The naming dialog's text field is found by walking its view tree.
        editText(naming.getWindow().getDecorView()).setText("Rye bread");
        click(naming.getButton(DialogInterface.BUTTON_POSITIVE));

        waitFor(() -> count("Rye bread") == 1);
        Item rye = t.localItem("Rye bread");
        // The new item keeps the scanned code.
        assertEquals("7310000000010", rye.barcode);
        // The named item also reaches the server.
        waitFor(() -> t.server.getItems().list.stream().anyMatch(i -> "Rye bread".equals(i.text)));
    }

    @Test
    public void aBlankFrameGivesNothing() {
        show(null);

        waitFor(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
        // Still only the seeded item.
        assertEquals(1, t.localItems().size());
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree holds none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
