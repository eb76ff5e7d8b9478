/*
 * Shows a camera preview, decodes EAN-13 barcodes from its frames with a ZBar ImageScanner, and
 * adds the scanned item to the list named by the "itemListId" argument. onCreate sets up services,
 * the scanner, saved edit state and the camera-facing preference. The preview is added in
 * onCreateView when camera permission is already held, or else in the permission result. onResume
 * opens the camera and onPause releases it, so a null camera field is what the async callbacks
 * read as "paused". A code must repeat across several frames before a background add runs; a 404
 * from the server instead pauses the preview and asks for a name. After an add, a snackbar action
 * opens the item editor.
 */
package scanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.DialogFragment;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import app.itemedit.EditItemContract;
import app.itemedit.EditItemRequest;
import app.itemedit.EditItemResult;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.github.johnpersano.supertoasts.util.Wrappers;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels.BarcodeType;
import se.melroro.common.backend.ServerModels.ItemSource;
import se.melroro.common.backend.items.datamodels.Item;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.CrashReporter;
import se.melroro.common.misc.Logging.Logger;

import app.ui.ActivityHelper;
import app.ui.BackgroundAction;
import app.ui.SnackbarHelper;
import app.ui.FunctionTaskProgressDialogFragment;

import app.dialogs.DialogRequest;
import app.dialogs.ProgressDialogFragment;

public class ScannerDialogFragment extends DialogFragment {

    static {
        // Runs once, when the class is first initialized, so the native iconv library is loaded
        // before onCreate builds any ImageScanner.
        System.loadLibrary("iconv");
    }

    private static final Logger LOG = new Logger("Cartly.ScannerDialogFragment");

    /**
     * Code currently being confirmed; frames where the scanner finds nothing leave it untouched,
     * so they do not break a run of matching reads.
     */
    protected String candidateBarcode;
    /**
     * Counts matching frames after the first one, and is reset to 0 whenever a different code
     * appears.
     */
    protected int candidateHits;
    private CameraPreview cameraPreview;
    private ImageScanner imageScanner;
    private Camera camera;

    /**
     * editBarcode, barcodeType and editItemRowId describe the item offered by the snackbar edit
     * action, and survive recreation through onSaveInstanceState.
     */
    private String editBarcode;
    private BarcodeType barcodeType = BarcodeType.EAN13;

    private long editItemRowId;

    /**
     * A Camera.CameraInfo facing constant, chosen in onCreate from the "scanner_camera"
     * preference.
     */
    private int cameraFacing;
    private ShoppingDatabase backendApi;
    private Synchronizer synchronizer;

    private DialogRequest addItemTask;
    private int itemListId;
    private DialogRequest barcodeTask;

    /**
     * After a code is accepted, lastBarcodeTime holds an expiry (acceptance time plus 5000 ms),
     * not the time of the read.
     */
    private String lastBarcode;
    private long lastBarcodeTime;
    /**
     * True while the naming dialog for an unknown barcode is open; confirmed reads are ignored
     * until it is cancelled or a name is chosen.
     */
    private boolean awaitingNewItem;
    private Server server;
    private ActivityResultLauncher<EditItemRequest> editItemLauncher;

    /**
     * Only builds and attaches the preview view, wired to previewCallback and autoFocusCallback;
     * the camera is attached later by startCamera.
     */
    private void addCameraPreview(final View view) {
        LOG.debug("Enabling camera view");

        final FrameLayout frameLayout = view.findViewById(R.id.activity_barcode_camera);
        cameraPreview = new CameraPreview(this.getActivity(), previewCallback, autoFocusCallback);
        frameLayout.addView(cameraPreview);
    }

    /**
     * Returns null instead of throwing on any failure, including cameraId -1 when no camera
     * matched; the exception is logged and reported.
     */
    public static Camera openCamera(final int cameraId) {
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
        } catch (Exception ex) {
            LOG.error(ex, "Couldn't open the camera");
            CrashReporter.getInstance().recordException(ex);
        }
        return camera;
    }

    /**
     * Takes the first camera whose facing equals cameraFacing; if none matches, cameraId stays -1
     * and openCamera returns null.
     */
    private void startCamera() {
        int cameraId = -1;

        final int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                LOG.debug("Camera found");
                cameraId = i;
                break;
            }
        }

        camera = openCamera(cameraId);
        // When no camera could be opened, an info message is shown whose action finishes the
        // activity; setCamera below is still reached, with a null camera.
        if (camera == null) {
            LOG.info("No camera was found!");
            ActivityHelper.showTaggedInfo(getActivity(), getString(R.string.error_no_camera), "no_camera", new Runnable() {
                @Override
                public void run() {
                    getActivity().finish();
                }
            });

        }
        cameraPreview.setCamera(camera, cameraId);
    }

    private static void handleItemResult(final EditItemResult result) {

    }

    /**
     * Static and given the fragment explicitly because it is called from background-task
     * callbacks; the analytics count is recorded even when the fragment is paused.
     */
    private static void notifyItemAdded(final Activity activity, final ScannerDialogFragment fragment, final Result scanResult, final long itemId, final String localText) {
        Analytics.getInstance().itemAdded(ItemSource.Barcode);

        // A null camera means onPause has run, so neither the preview restart nor the snackbar is
        // attempted.
        if (fragment.camera != null) {
            // Start preview again
            fragment.editItemRowId = itemId;
            // Storing the id and barcode here is what lets the snackbar action open the editor for
            // the item just added.
            fragment.editBarcode = scanResult.getContents();
            fragment.barcodeType = BarcodeType.EAN13;
            fragment.camera.startPreview();
            SnackbarHelper.showActionSnackbar(activity, localText, fragment.barcodeAddedEvent, Analytics.ToastType.BarcodeItemAdded);
        } else {
            LOG.debug("Not showing item added toast since fragment is paused");
        }
    }

    /**
     * Clearing the preview callback before releasing stops further frames from reaching
     * previewCallback; setting camera to null lets onResume reopen it and makes pending callbacks
     * skip their work.
     */
    private void releaseCamera() {
        if (camera != null) {
            LOG.debug("Stopping preview");
            camera.stopPreview();
            camera.setPreviewCallback(null);
            LOG.debug("Releasing preview");
            cameraPreview.release();
            LOG.debug("Releasing camera");
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // getArguments must not be null here; a missing key reads as 0.
        itemListId = args.getInt("itemListId");

        backendApi = ((MelroroApp) getActivity().getApplication()).getShoppingDatabase();
        server = ((MelroroApp) getActivity().getApplication()).getServer();
        synchronizer = ((MelroroApp) getActivity().getApplication()).getSynchronizer();

        handler = new Handler();

        Analytics.getInstance().navigateTo(Analytics.Screen.BarcodeScanner, getActivity());

        imageScanner = new ImageScanner();
        // Density 3 makes ZBar scan every third pixel line in each direction, trading accuracy for
        // speed.
        imageScanner.setConfig(0, Config.X_DENSITY, 3);
        imageScanner.setConfig(0, Config.Y_DENSITY, 3);
        // Symbology 0 applies the setting to all types, so every symbology is switched off and
        // then only EAN-13 is re-enabled.
        imageScanner.setConfig(0, Config.ENABLE, 0);
        imageScanner.setConfig(Symbol.EAN13, Config.ENABLE, 1);

        // The wrapper is registered under its "barcode_success" tag so that a snackbar restored
        // after recreation keeps its click action.
        final Wrappers registry = new Wrappers();
        registry.add(barcodeAddedEvent);
        SuperActivityToast.onRestoreState(savedInstanceState, getActivity(), registry);

        addItemTask = ProgressDialogFragment.attachToTarget(this, R.string.progress_dialog_message_add_item, "add_item_barcode");
        barcodeTask = DialogRequestHelper.requestFor(this);
        // Activity Result launchers must be registered before the fragment is started, hence here
        // in onCreate.
        editItemLauncher = registerForActivityResult(new EditItemContract(), result -> ScannerDialogFragment.handleItemResult((EditItemResult) result));

        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // Keys match onSaveInstanceState; a missing barcode type reads as ordinal 0, the first
            // BarcodeType constant.
            editItemRowId = savedInstanceState.getLong("mBarcodeEditItemRowId", 0);
            editBarcode = savedInstanceState.getString("mBarcodeEditItemBarcode");
            barcodeType = BarcodeType.values()[savedInstanceState.getInt("mBarcodeEditItemBarcodeType")];
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String cameraString = sharedPreferences.getString("scanner_camera", null);
        // Any other value, including no stored preference, selects the back camera.
        if ("front".equals(cameraString)) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            this.cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LOG.debug("Creating view");

        View view = inflater.inflate(R.layout.activity_barcode_scanner, container, false);

        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            addCameraPreview(view);
        } else {
            LOG.debug("Asking for Camera permission");
            Analytics.getInstance().permissionRequested(Analytics.PermissionType.Camera);
            // Request code 1 is the value matched in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Released before super.onPause so that no preview frames or autofocus calls arrive while
        // the fragment is paused.
        releaseCamera();
        LOG.debug("Released camera");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == 1) {

            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial and finishes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Analytics.getInstance().permissionResult(Analytics.PermissionType.Camera, true);
                LOG.debug("Camera permission granted by user");
                // onResume skipped the camera because no preview existed yet, so it is added,
                // opened and started here directly.
                addCameraPreview(getView());
                startCamera();
                if (camera != null) {
                    camera.startPreview();
                }

            } else {
                Analytics.getInstance().permissionResult(Analytics.PermissionType.Camera, false);
                getActivity().finish();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().navigateTo(Analytics.Screen.BarcodeScanner, getActivity());

        // Both checks matter: a null preview means permission is still pending, and a non-null
        // camera is already open and must not be opened twice.
        if (cameraPreview != null && camera == null) {
            startCamera();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        SuperActivityToast.onSaveState(outState);
        outState.putLong("mBarcodeEditItemRowId", editItemRowId);
        outState.putString("mBarcodeEditItemBarcode", editBarcode);
        outState.putInt("mBarcodeEditItemBarcodeType", barcodeType.ordinal());
    }

   /**
    * Does nothing until an item has been added and editBarcode is set; it then launches the editor
    * with the stored id, barcode and type.
    */
   private OnClickWrapper barcodeAddedEvent = new OnClickWrapper("barcode_success", new SuperToast.OnClickListener() {
        @Override
        public void onClick(final View view, final Parcelable actionParameters) {
            Analytics.getInstance().toastClicked(Analytics.ToastType.BarcodeItemAdded);
            if (editBarcode != null) {
                Analytics.getInstance().onScreenShown(Analytics.Screen.EditItem);

                EditItemRequest request = new EditItemRequest();
                request.itemId = editItemRowId;
                request.barcode = editBarcode;
                request.barcodeType = barcodeType;

                editItemLauncher.launch(request);
            }
        }
    });

    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            final Camera.Size size = camera.getParameters().getPreviewSize();

            // The raw preview buffer is handed to ZBar as a Y800 greyscale image of the current
            // preview size.
            final Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // A nonzero result means at least one symbol was decoded.
            final int result = imageScanner.scanImage(barcode);

            if (result != 0) {
                final SymbolSet syms = imageScanner.getResults();

                final Result scanResult = new Result();
                // Only the first symbol with non-empty data is used; any further symbols in the
                // frame are ignored.
                for (final Symbol sym : syms) {
                    final String data1 = sym.getData();
                    if (!TextUtils.isEmpty(data1)) {
                        scanResult.setContents(data1);
                        scanResult.setBarcodeFormat(BarcodeFormat.getFormatById(sym.getType()));
                        break;
                    }
                }

                if (scanResult.getContents() != null) {
                    // For 5000 ms after acceptance the same code returns early, before the
                    // candidate logic, so it is neither re-added nor counted.
                    if (scanResult.getContents().equals(lastBarcode) && lastBarcodeTime >= System.currentTimeMillis()) {
                        LOG.debug("Duplicate code found");
                        return;
                    }

                    // A code is only accepted after several consecutive reads of it
                    if (scanResult.getContents().equals(candidateBarcode)) {
                        // Pre-increment means acceptance needs five matching frames: the first
                        // sets the candidate with 0 hits, and frames two to five raise it to 1, 2,
                        // 3 and 4. Since the count is never reset on acceptance, the same code is
                        // accepted again on the first frame after its 5000 ms window ends.
                        if (++candidateHits > 3) {
                            if (!awaitingNewItem) {
                                LOG.debug("Found code: %s:%s", scanResult.getContents(), scanResult.getBarcodeFormat().getName());
                                lastBarcode = scanResult.getContents();
                                // Example: accepted at t, the code is ignored until t+5000 while
                                // currentTimeMillis is at most lastBarcodeTime.
                                lastBarcodeTime = System.currentTimeMillis() + 5000L;

                                final Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                if (vibrator != null) {
                                    vibrator.vibrate(100L);
                                }

                                // The scanner only enables EAN-13, so other formats are rejected
                                // with an error and nothing is added.
                                if (scanResult.getBarcodeFormat().equals(BarcodeFormat.EAN13)) {
                                    FunctionTaskProgressDialogFragment.show(addItemTask, new BackgroundAction() {

                                        Item item;

                                        @Override
                                        public void execute() {
                                            item = synchronizer.getItemStore().addItemFromScan(scanResult.getContents(), BarcodeType.EAN13, itemListId);
                                            synchronizer.requestSync();
                                        }

                                        @Override
                                        public void onSuccess() {
                                            // The callbacks reach the fragment through target and
                                            // act only if it is still added.
                                            if (((ScannerDialogFragment) target).isAdded()) {
                                                notifyItemAdded(((ScannerDialogFragment) target).getActivity(), (ScannerDialogFragment) target, scanResult, item.id_local, item.text_local);
                                            }
                                        }

                                        @Override
                                        public void onError(final Exception ex) {
                                            final ScannerDialogFragment fragment = (ScannerDialogFragment) target;
                                            final Activity activity = fragment.getActivity();
                                            // Nothing is done if the fragment is detached or
                                            // paused, because the code below restarts or stops the
                                            // camera.
                                            if (activity == null || !fragment.isAdded() || fragment.camera == null)
                                                return;
                                            // Unknown barcode: let the user name a new item for it
                                            if (ex instanceof Server.ServerException && ((Server.ServerException) ex).getStatusCode() == 404) {
                                                // The preview is stopped so that no frames are
                                                // decoded while the naming dialog is open.
                                                fragment.awaitingNewItem = true;
                                                fragment.editBarcode = scanResult.getContents();
                                                fragment.barcodeType = BarcodeType.EAN13;
                                                fragment.camera.stopPreview();
                                                // Both callbacks receive the fragment as userData;
                                                // cancel clears the flag and restarts the preview,
                                                // and a chosen name adds an item carrying the stored
                                                // barcode.
                                                DialogRequestHelper.attachCallback(fragment.barcodeTask, new DialogRequestHelper.Callback() {
                                                    @Override
                                                    public void onCancel(final Object userData) {
                                                        restartPreview(((ScannerDialogFragment) userData));
                                                    }

                                                    @Override
                                                    public void onNameChosen(final Object userData, final String name) {
                                                        addNewItem(((ScannerDialogFragment) userData), name);
                                                    }

                                                    public void restartPreview(final ScannerDialogFragment f) {
                                                        f.awaitingNewItem = false;
                                                        f.camera.startPreview();
                                                    }

                                                    public void addNewItem(final ScannerDialogFragment f, final String itemName) {
                                                        // Cleared before adding so scanning can resume;
                                                        // notifyItemAdded then restarts the preview and
                                                        // stores the new item's id for the edit action.
                                                        f.awaitingNewItem = false;
                                                        final Activity activity = f.getActivity();
                                                        if (activity != null) {
                                                            long id = f.synchronizer.getItemStore().addItemWithBarcode(
                                                                    itemName,
                                                                    f.itemListId,
                                                                    f.editBarcode,
                                                                    f.barcodeType,
                                                                    ItemSource.Barcode).id_local;

                                                            notifyItemAdded(activity, f, scanResult, id, itemName);
                                                        }
                                                    }
                                                });
                                            } else {
                                                // Other failures only show the error; the preview
                                                // keeps running and awaitingNewItem stays false.
                                                ActivityHelper.showServerError(activity, ex);
                                            }
                                        }
                                    }, true);
                                } else {
                                    // The message is tagged "unsupported_barcode_format".
                                    ActivityHelper.showErrorMessage(getActivity(), getString(R.string.error_unsupported_barcode_format), null, "unsupported_barcode_format");
                                }
                            }
                        } else {
                            LOG.debug("We need another successful hit on this code: %s", scanResult.getContents());
                        }
                    } else {
                        LOG.debug("A new code was encountered: %s", scanResult.getContents());
                        candidateBarcode = scanResult.getContents();
                        candidateHits = 0;
                    }

                } else {
                    candidateBarcode = null;
                }
            }
        }
    };

    private void scheduleAutoFocus() {
        // Uses the Handler created in onCreate, so the retry runs on the thread that created the
        // fragment.
        handler.postDelayed(autoFocusRetry, 500);
    }

    private Handler handler;

    /**
     * Every completed focus attempt, successful or not, schedules another one 500 ms later, so
     * focus keeps cycling while the camera is open.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(final boolean success, final Camera camera) {
            scheduleAutoFocus();
        }
    };

    private Runnable autoFocusRetry = new Runnable() {
        @Override
        public void run() {
            // Once the camera is released or the preview is not ready, nothing is rescheduled and
            // the focus cycle ends here.
            if (camera != null && cameraPreview != null && cameraPreview.isReady()) {
                try {
                    camera.autoFocus(autoFocusCallback);
                } catch (RuntimeException e) {
                    LOG.warning(e, "Camera autofocus failed, retrying");
                    scheduleAutoFocus();
                }
            }
        }
    };
}
