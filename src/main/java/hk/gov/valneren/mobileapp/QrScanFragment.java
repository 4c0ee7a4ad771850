/*
 * The device camera feeds each preview frame to a ZBar scanner that decodes only QR codes, and the
 * first decoded symbol is validated locally before anything else. Outside the prototype
 * environment a valid code is checked on the server, through a service check-in when no token is
 * held or else a PAR or FV validity request chosen by its service code; the prototype shows canned
 * results. The check-in and validity callbacks act on a reply only when its status is OK and its
 * uuid matches the one kept in AppState. The static camera is released on pause and reopened, when
 * needed, on resume.
 */
package hk.gov.valneren.mobileapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Iterator;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans a QR code with the camera (ZBar) and checks it with the server to
 * decide the next workflow.
 */
public class QrScanFragment extends BaseFragment implements
        ResponseCallback<String>, DownloadCallback<String>,
        ProgressHandler<String>, JsonCallback<String> {
    static {
        // The static block runs once, when the class is initialized, so the native library is
        // loaded before onCreateView ever builds an ImageScanner.
        System.loadLibrary("iconv"); // for ZBar
    }

    /**
     * Shared by every instance of the fragment because it is static. releaseCamera sets it back to
     * null, and createPreview opens a new camera only when it finds null here.
     */
    private static Camera camera = null;
    /**
     * Built in onCreateView and again in createPreview. Each time it receives the current camera
     * together with previewCallback and autoFocusCallback.
     */
    private CameraPreview cameraPreview;

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached to a host that implements the interface.
     */
    private OnFragmentInteractionListener listener;

    /**
     * On every valid scan this is set to -1 and sequenceIndex to 0. Both are later passed to
     * newParCaptchaFragment once check-in succeeds.
     */
    private int sequenceNo;
    private int sequenceIndex;

    /**
     * Created in onCreateView. autoFocusCallback posts focusRunnable here, so it must exist before
     * the first autofocus result comes back.
     */
    private Handler handler; // for autofocus

    // variables for ZBar
    private boolean qrDecoded = false;
    /**
     * Gates the autofocus loop in focusRunnable. The successful-scan path, stopPreview and
     * releaseCamera clear it, and resumeCamera sets it again.
     */
    private boolean previewEnabled = true;

    // views of this fragment
    View contentView;
    TextView scanText;
    Button manualInputButton;
    /**
     * Configured in onCreateView. previewCallback calls scanImage on it for each frame and reads
     * getResults from it after a hit.
     */
    ImageScanner scanner;
    /**
     * Shown by onFvQrCheckStart, onParQrCheckStart and showCheckInLoading. The finally blocks of
     * the reply handlers dismiss it, and its Cancel button sets cancelled.
     */
    ProgressDialog progressDialog;
    AlertDialog.Builder alertBuilder;

    /**
     * validateScan overwrites this default, choosing PAR_BY_SCAN for the PRFN service code and
     * FV_BY_SCAN for any other code.
     */
    private AppUtils.RequestType requestType = AppUtils.RequestType.PAR_BY_SCAN;
    /**
     * Holds the characters from index 6 up to the first "." found after index 6. For example,
     * "ABCDEFPRFN.123" gives "PRFN".
     */
    private String serviceCode;
    /**
     * Holds the whole scanned text. validatePar, validateFv and the captcha page opened after
     * check-in all receive it.
     */
    private String qrData;

    /**
     * validateScan resets these counters to 0. onSuccess and onReply raise them on each
     * validation-failure code and compare them with AppState.maxParRetries and
     * AppState.maxFvRetries.
     */
    private int parRetryCount = 0;
    private int fvRetryCount = 0;


    ImageButton backButton;
    Drawable backDrawable;

    /**
     * The progress dialog's Cancel button sets this to true. onFvQrCheckStart, onParQrCheckStart
     * and showCheckInLoading set it back to false. While it is true, the reply handlers still run
     * but skip their dialogs and page changes.
     */
    boolean cancelled = false;


    /**
     * This runnable and autoFocusCallback form a loop: autofocus, callback, a one-second delay,
     * autofocus again. The loop continues only while a camera is open and the preview is enabled.
     */
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            // When the camera has been released or the preview stopped, the loop simply ends here,
            // so no autoFocus call is made on a null or idle camera.
            if (camera != null && previewEnabled) {
                camera.autoFocus(autoFocusCallback);
            }
        }
    };

    // Decodes each camera preview frame with ZBar.
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        // Runs for each preview frame while this callback is set on the camera. It does nothing
        // further when ZBar finds no symbol.
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            // The preview size is read for each frame because the ZBar Image must be told the
            // frame's width and height.
            Camera.Parameters cameraParams = cam.getParameters();
            Camera.Size size = cameraParams.getPreviewSize();

            // Y800 marks the data as 8-bit greyscale, so ZBar reads only the first width × height
            // bytes of the frame. For example, a 640×480 preview gives 307200 bytes.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // scanImage reports a non-zero count once it has found symbols in this frame; on zero
            // the frame is dropped and the next frame is tried.
            if (scanner.scanImage(barcode) != 0) { // Scan successful
                // Cancel further callback by stopping the preview
                AppUtils.logInfo("AAA", "previewCb: stop preview");
                // Autofocus is cancelled and the callback removed before the preview stops, so no
                // more frames are decoded while validation or a server request is running.
                // Clearing previewEnabled also ends the autofocus loop.
                camera.cancelAutoFocus();
                camera.setPreviewCallback(null);
                camera.stopPreview();
                previewEnabled = false;
                AppUtils.logInfo("AAA", "previewCb: stopped");

                SymbolSet syms = scanner.getResults();

                // Mode 0 marks the enquiry as scanned. The manual input button and the retry
                // dialog set mode 1 instead.
                AppState.enquiryInputMode = 0;
                // Only the first decoded symbol is used
                Iterator<Symbol> iterator = syms.iterator();
                if (iterator.hasNext()) {
                    String qrText = iterator.next().getData();

                    AppUtils.logInfo("AAA", qrText);

                    // Any code other than MA_OK takes the invalid-code branch below, which reports
                    // a hit count and shows an alert that resumes scanning on confirm.
                    AppUtils.ErrorCode errorCode = AppUtils.validateQrCode(qrText);
                    if (errorCode == AppUtils.ErrorCode.MA_OK) {
                        qrDecoded = true;
                        sequenceNo = -1;
                        sequenceIndex = 0;

                        // The search starts at index 6, and substring(6, dotIndex) needs a "." at
                        // or after that index. For example, "ABCDEFPRFN.x" gives dotIndex 10.
                        int dotIndex = qrText.indexOf(".", 6);

                        // serviceCode is compared with this case-insensitively, so "prfn" also
                        // selects the PAR path.
                        String PRFN = "PRFN";

                        serviceCode = qrText.substring(6, dotIndex);
                        qrData = qrText; // For use on par / fv lookup by QR code
                        // Outside the prototype environment network access is checked first.
                        // Without a network, showErrorDialog stops the preview, and its confirm
                        // action goes back to the main control page.
                        if (AppState.currentEnvironment != AppUtils.Environment.PROTOTYPE) {
                            if(AppState.appManager.isNetworkAvailable()){
                                validateScan();
                            }else{
                                showErrorDialog(getResources().getString(R.string.errMsgServerNA));
                            }
                        } else {
                            // In the prototype each scan uses up one canned result. When none are
                            // left, scans open the captcha page with the real service code and
                            // text.
                            if (AppState.demoScanResultsLeft > 0) {
                                AppState.demoScanResultsLeft--;
                                if (serviceCode.equalsIgnoreCase(PRFN)) { // demo PAR result
                                    String countryName = getResources().getString(R.string.txtDemoNAT);
                                    String passport = "TD12345678901234567890123";
                                    String family_name = "SURNAME";
                                    String given_name = "G__ N__";
                                    String dob = "** *** 1990";
                                    String placeOfIssue = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
                                    String expiry = "20 Feb 2019";
                                    String pa_no = "PIAA-0000001-16(0)";

                                    // The scanner is recorded as the source page before the canned
                                    // PAR confirmation page replaces this fragment.
                                    AppState.parConfirmationSource = AppUtils.PageType.ZBarScannerFragment;
                                    replaceFragment(AppState.appManager.newParConfirmationFragment(passport, countryName, family_name, given_name, dob, placeOfIssue, expiry, pa_no, 0, 0));
                                } else { // demo FV result
                                    String nationality = getResources().getString(R.string.txtDemoNAT);
                                    String passportNo = "TD12345678901234567890123";
                                    String dob = "20 Mar 2001";
                                    String statusText = "";

                                    // Both timestamps are taken from the current time and fill the
                                    // places where a real reply passes the enquiry and expiry
                                    // times in ms.
                                    long startTmp = System.currentTimeMillis();
                                    long endTmp = System.currentTimeMillis();
                                    AppState.fvResultSource = AppUtils.PageType.ZBarScannerFragment;
                                    replaceFragment(AppState.appManager.newFvResultFragment(passportNo, nationality, dob, statusText, startTmp, endTmp));
                                }
                            } else {
                                // This uses the same captcha arguments as a successful check-in:
                                // sequence -1 and 0, the service code and QR text, and blank
                                // remaining fields.
                                replaceFragment(AppState.appManager.newParCaptchaFragment(-1, 0, serviceCode, qrText, "", "", "", "", "", "", "", "", "", "", "", "", ""));
                            }
                        }
                    }else{
                        // Hit-count reporting is wrapped in its own try, so a failure there is
                        // only logged and the alert below is still shown.
                        try{
                            // The chain below assigns each of MA1001 to MA1007 its own URL
                            // resource and log tag.
                            String hitCountUrl = getResources().getString(R.string.INVALID_QR_MA1001_HIT_COUNT_URL);//default
                            String hitCountTag = "INVALID_QR_MA1001_HIT_COUNT";

                            if(errorCode == AppUtils.ErrorCode.MA1001){
                                hitCountUrl = getResources().getString(R.string.INVALID_QR_MA1001_HIT_COUNT_URL);
                                hitCountTag = "INVALID_QR_MA1001_HIT_COUNT";
                            }else if(errorCode == AppUtils.ErrorCode.MA1002){
                                hitCountUrl = getResources().getString(R.string.INVALID_QR_MA1002_HIT_COUNT_URL);
                                hitCountTag = "INVALID_QR_MA1002_HIT_COUNT";
                            }else if(errorCode == AppUtils.ErrorCode.MA1003){
                                hitCountUrl = getResources().getString(R.string.INVALID_QR_MA1003_HIT_COUNT_URL);
                                hitCountTag = "INVALID_QR_MA1003_HIT_COUNT";
                            }else if(errorCode == AppUtils.ErrorCode.MA1004){
                                hitCountUrl = getResources().getString(R.string.INVALID_QR_MA1004_HIT_COUNT_URL);
                                hitCountTag = "INVALID_QR_MA1004_HIT_COUNT";
                            }else if(errorCode == AppUtils.ErrorCode.MA1005){
                                hitCountUrl = getResources().getString(R.string.INVALID_QR_MA1005_HIT_COUNT_URL);
                                hitCountTag = "INVALID_QR_MA1005_HIT_COUNT";
                            }else if(errorCode == AppUtils.ErrorCode.MA1006){
                                hitCountUrl = getResources().getString(R.string.INVALID_QR_MA1006_HIT_COUNT_URL);
                                hitCountTag = "INVALID_QR_MA1006_HIT_COUNT";
                            }else if(errorCode == AppUtils.ErrorCode.MA1007){
                                hitCountUrl = getResources().getString(R.string.INVALID_QR_MA1007_HIT_COUNT_URL);
                                hitCountTag = "INVALID_QR_MA1007_HIT_COUNT";
                            }

                            // Only these seven codes are counted, and only when a network is
                            // available. Offline, the alert is shown without any count.
                            if(errorCode == AppUtils.ErrorCode.MA1001 ||
                                    errorCode == AppUtils.ErrorCode.MA1002 ||
                                    errorCode == AppUtils.ErrorCode.MA1003 ||
                                    errorCode == AppUtils.ErrorCode.MA1004 ||
                                    errorCode == AppUtils.ErrorCode.MA1005 ||
                                    errorCode == AppUtils.ErrorCode.MA1006 ||
                                    errorCode == AppUtils.ErrorCode.MA1007){
                                if(AppState.appManager.isNetworkAvailable()){
                                    AppUtils.logInfo("HITCOUNT", hitCountTag);
                                    // The task is started with the error code's own URL resource.
                                    new HitCountTask(getContext()).execute(hitCountUrl);
                                }
                            }
                        }catch (Exception e){
                            AppUtils.logError("HITCOUNT", e.getMessage());
                        }

                        // This alert is shown for every code other than MA_OK. Its confirm action
                        // resumes the camera, so the user can scan again on this page.
                        showAlertDialog(AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_INVALID_QR_CODE, errorCode));
                    }
                }
            }
        }
    };

    /**
     * Timer for auto-focus camera
     */
    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        // The callback posts the next focus attempt one second later, whether or not focusing
        // succeeded. The camera parameter hides the static field, and focusRunnable uses the
        // static field.
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            handler.postDelayed(focusRunnable, 1000);
        }
    };

    /**
     * Camera.open opens the first back-facing camera. If it throws, any camera still held in the
     * static field is released and one more attempt is made. A second failure reaches the caller:
     * onCreateView catches it, and onResume catches it as a RuntimeException.
     */
    public static Camera openCamera() {
        Camera cam;
        try {
            cam = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();

            if (camera != null)
                camera.release();
            cam = Camera.open();
        }
        return cam;
    }


    /**
     * Sets the title and background and stores the root view in AppState.currentView, whose
     * background onDestroy later clears. It also loads the back button image.
     */
    private void bindViews() {
        getActivity().setTitle(getString(R.string.activity_title));

        AppState.currentView = contentView.findViewById(R.id.RootView);

        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        scanText = (TextView) contentView.findViewById(R.id.scanText);
        manualInputButton = (Button) contentView.findViewById(R.id.btn_manualInput);

        TextView topBarTitleText=(TextView)contentView.findViewById(R.id.id_ZBarScan_txtView_Title);
        AppUtils.setParNewTitle(getActivity(),topBarTitleText);
        backButton=(ImageButton)contentView.findViewById(R.id.id_ZBarScan_btnBack);

        backDrawable=AppState.appManager.loadRawDrawable(R.drawable.btn_back);

        backButton.setBackgroundDrawable(backDrawable);
    }

    /**
     * Starts a service check-in. uuidTimestamp is also the middle part of the uuids built later by
     * validatePar and validateFv. For example, times 1000 and 1002 give "android_1000_1002".
     */
    private void checkInService() {
        try {
            String checkInUrl = AppUtils.getServiceCheckInUrl(getActivity());

            Long tsLong = System.currentTimeMillis();
            AppState.uuidTimestamp = Long.toString(tsLong);

            String fixedString = "android_";

            Long tsLong2 = System.currentTimeMillis();
            String uuid = fixedString + AppState.uuidTimestamp + "_" + Long.toString(tsLong2);
            // onCheckInResponse compares the reply's uuid with this value and rejects a reply that
            // belongs to any other request.
            AppState.checkInUuid = uuid;
            AppUtils.logInfo("ServiceCheckInUUID", uuid);

            // The request body pairs "uuid" with the new id, and AppState.serviceIdKey with
            // AppState.appFpsimEnqName.
            String requestBody = AppUtils.buildJsonTwoPairs("uuid", uuid, AppState.serviceIdKey, AppState.appFpsimEnqName).toString();

            // The task receives this fragment as its callback.
            new CheckInTask(getActivity(), this).execute(checkInUrl, requestBody);
        } catch (Exception e) {
            // Exceptions are logged only, and no dialog is shown.
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
    }

    /**
     * A PRFN code selects PAR and any other code selects FV. The matching retry counter is reset,
     * so each new scan starts with the full retry allowance.
     */
    private void validateScan() {
        // Without a token (tokenId), check-in runs first. Its reply opens the enquiry page
        // directly instead of calling validatePar or validateFv.
        if (!AppUtils.isNotBlank(AppState.tokenId)) {
            checkInService();
        } else {
            String PRFN = "PRFN";

            if (serviceCode.equalsIgnoreCase(PRFN)) {
                requestType = AppUtils.RequestType.PAR_BY_SCAN;
                parRetryCount = 0;
                validatePar(qrData);
            } else {
                requestType = AppUtils.RequestType.FV_BY_SCAN;
                fvRetryCount = 0;
                validateFv(qrData);
            }
        }
    }

    /**
     * The order is: cancel autofocus, remove the frame callback, stop the preview, then release.
     * Nulling the field makes the next createPreview open a fresh camera. When the camera is
     * already null, nothing happens.
     */
    private void releaseCamera() {
        AppUtils.logInfo("AAA", "releaseCamera()");
        if (camera != null) {
            AppUtils.logInfo("AAA", "releaseCamera(), camera not null");
            camera.cancelAutoFocus();
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;

            AppUtils.logInfo("AAA", "releaseCamera(), camera => null");

            previewEnabled = false;
            AppUtils.logInfo("AAA", "releaseCamera(), preview => false");
        }
    }

    /**
     * The camera must already be open, which is why onResume calls createPreview first.
     * previewEnabled is set before autoFocus so the focus loop continues. Autofocus is only valid
     * while a preview is running, hence startPreview comes first.
     */
    private void resumeCamera() {
        AppUtils.logInfo("AAA", "resumeCamera()");
        previewEnabled = true;

        camera.startPreview();
        camera.setPreviewCallback(previewCallback);
        camera.autoFocus(autoFocusCallback);

        qrDecoded = false;
    }

    /**
     * Opens the camera if it is not open yet and puts a new CameraPreview
     * into the preview frame.
     */
    private void createPreview() {
        AppUtils.logInfo("AAA", "createPreview()");
        // When a camera is already open, the existing CameraPreview is kept and nothing is
        // rebuilt.
        if (camera == null) {
            AppUtils.logInfo("AAA", "createPreview(), camera null");

            camera = openCamera();

            cameraPreview = new CameraPreview(getActivity(), camera, previewCallback,
                    autoFocusCallback);
            FrameLayout preview = (FrameLayout) contentView
                    .findViewById(R.id.cameraPreview);

            // Any earlier CameraPreview, bound to a camera that has since been released, is
            // removed before the new one is added.
            preview.removeAllViews();
            preview.addView(cameraPreview);

            AppUtils.logInfo("AAA", "createPreview(), create camera and preview");
        }
    }

    /**
     * These are the same first three steps as releaseCamera, but the camera stays open so
     * resumeCamera can restart it. An open camera is needed here, which is why the dialog helpers
     * call createPreview before this.
     */
    private void stopPreview() {
        AppUtils.logInfo("AAA", "stopPreview()");
        camera.cancelAutoFocus();
        camera.setPreviewCallback(null);
        camera.stopPreview();
        previewEnabled = false;
    }

    /**
     * Requests the QR page black list, but only outside the prototype environment. This fragment
     * is the task's callback, and onResult is the handler here that parses and stores a black
     * list.
     */
    private void sendQrToServer(String jsonBody){
        try {
            if(AppState.currentEnvironment != AppUtils.Environment.PROTOTYPE){
                if(AppState.appManager.isNetworkAvailable()){
                    String blackListTemp = AppUtils.getBlackListUrl(getActivity());

                    // The URL is the black-list base URL followed by a transaction id from the app
                    // manager.
                    String blackListUrl = blackListTemp + AppState.appManager.buildTransactionId();
                    new JsonArrayTaskNoProgress(getActivity(), this).execute(blackListUrl, jsonBody);
                }else{
                    //Use stored blacklist
                    String storedString = AppUtils.getStoredString(getActivity(), AppState.blackListJsonTag);
                    // Offline, the copy that onResult saved earlier is loaded instead. If that
                    // text cannot be parsed, the JSONException falls to the catch below, which
                    // only logs.
                    AppState.qrPageBlackList  = AppUtils.getQrPageBlackList(new JSONObject(storedString));

                    //Server N/A, Pls try later.
                    showErrorDialog(getResources().getString(R.string.errMsgServerNA));
                }
            }
        } catch (Exception e) {
            AppUtils.logError("LOG", e.getMessage());
        }
    }

    /**
     * Stops the preview and shows a dialog whose confirm action switches to manual input in mode
     * 1. handleCheckStatus uses this when the device reports no camera.
     */
    private void showRetryDialog(String message) {
        // Stop preview before showing the dialog
        createPreview();
        stopPreview();

        // Retry alert dialog
        AppState.timeoutAlertPending = false;

        Runnable r = new Runnable() {
            public void run() {
                try{
                    AppState.enquiryInputMode = 1;
                    showFragment(AppState.appManager.newManualInputFragment(), AppState.parManualInputName);
                }catch(Exception e){
                    e.printStackTrace();
                    AppUtils.logError("ZBar", e.getMessage());
                }
            }
        };

        AppUtils.showConfirmDialog(getActivity(), message, r);
    }

    /**
     * The endpoint depends on the environment: DEV uses the script path, and every other
     * environment uses the services path. The session id travels as a separate JSON argument, and
     * the body carries uuid, tokenId and qrCode.
     */
    private void validatePar(String qrCode) {
        try {
            AppUtils.prependBaseUrl(getActivity(), "validityCheckPARbyQR.php");

            String urlStr = "";
            if(AppState.currentEnvironment == AppUtils.Environment.DEV){
                urlStr = AppUtils.prependBaseUrl(getActivity(), "validityCheckPARbyQR.php");
            }else{
                urlStr = AppUtils.prependBaseUrl(getActivity(), "services/validityCheckPARbyQR");
            }

            Long tsLong = System.currentTimeMillis();

            String fixedString = "android_";
            // The middle part comes from the last check-in. For example, uuidTimestamp "1000" at
            // time 2500 gives "android_1000_2500". onSuccess compares the reply's uuid with
            // parCheckUuid.
            String uuid = fixedString + AppState.uuidTimestamp + "_" + Long.toString(tsLong);

            AppState.parCheckUuid = uuid;
            AppUtils.logInfo("PARCheckByQRUUID", uuid);

            JSONObject jsonObject = new JSONObject();
            // After a successful check-in this session id is an empty string, because
            // onCheckInResponse clears it.
            jsonObject.put(AppState.sessionIdName, AppState.sessionId);

            JSONObject jsonObject2 = AppUtils.buildJsonThreeFields("uuid", uuid,"tokenId",AppState.tokenId,"qrCode",qrCode);
            String jsonBody = jsonObject2.toString();

            new QrValidityTask(getActivity(), this).execute(urlStr, jsonObject.toString(), jsonBody);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
    }

    /**
     * Works the same way as validatePar, but stores the uuid in fvCheckUuid and sends it with
     * ValidityCheckQrTask. onReply compares the reply's uuid with fvCheckUuid.
     */
    private void validateFv(String qrCode) {
        try {
            AppUtils.prependBaseUrl(getActivity(), "validityCheckFVbyQR.php");

            String urlStr = "";
            if(AppState.currentEnvironment == AppUtils.Environment.DEV){
                urlStr = AppUtils.prependBaseUrl(getActivity(), "validityCheckFVbyQR.php");
            }else{
                urlStr = AppUtils.prependBaseUrl(getActivity(), "services/validityCheckFVbyQR");
            }

            Long tsLong = System.currentTimeMillis();

            String fixedString = "android_";
            String uuid = fixedString + AppState.uuidTimestamp + "_" + Long.toString(tsLong);

            AppState.fvCheckUuid = uuid;
            AppUtils.logInfo("FVCheckByQRUUID", uuid);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(AppState.sessionIdName, AppState.sessionId);

            JSONObject jsonObject2 = AppUtils.buildJsonThreeFields("uuid", uuid,"tokenId",AppState.tokenId,"qrCode",qrCode);

            String jsonBody = jsonObject2.toString();

            new ValidityCheckQrTask(getActivity(), this).execute(urlStr, jsonObject.toString(), jsonBody);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
    }

    /**
     * This is the only dialog here whose confirm action resumes scanning on this page. Stopping
     * the preview is wrapped in try because the check-in error paths and the timeout case also
     * call this method.
     */
    private void showAlertDialog(String message) {
        AppUtils.logInfo("AAA", "showAlertDialog()");
        try{
            createPreview();
            stopPreview();
        }catch(Exception e){
            e.printStackTrace();
        }

        AppState.timeoutAlertPending = false;

        Runnable r = new Runnable() {
            public void run() {
                try {
                    resumeCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.logError("ZBar", e.getMessage());
                }
            }
        };

        AppUtils.showConfirmDialog(getActivity(), message, r);
    }

    /**
     * Used when the enquiry type is on the black list. On confirm, home tab 0 is shown and then a
     * page is opened by language setting: 0 English, 1 Traditional Chinese, anything else
     * Simplified Chinese.
     */
    private void showIndianParDialog(String message) {
        createPreview();
        stopPreview();

        AppState.timeoutAlertPending = false;

        Runnable r = new Runnable() {
            public void run() {
                try{
                    AppState.homeTabIndex = 0;
                    replaceFragment(AppState.appManager.newMainControlFragment());

                    String url = "";

                    if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0){
                        url = getResources().getString(R.string.INDIAN_PAR_URL_EN);//english
                    }else if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1){
                        url = getResources().getString(R.string.INDIAN_PAR_URL_ZH);//TC
                    }else{
                        url = getResources().getString(R.string.INDIAN_PAR_URL_CN);//SC
                    }

                    showPage(url);
                }catch(Exception e){
                    e.printStackTrace();
                    AppUtils.logError("ZBar", e.getMessage());
                }
            }
        };

        AppUtils.showConfirmDialog(getActivity(), message, r);
    }

    /**
     * Stops the preview and shows a message. On confirm, home tab 0 replaces this page, so
     * scanning does not resume here.
     */
    private void showErrorDialog(String message) {
        createPreview();
        stopPreview();

        Runnable r = new Runnable() {
            public void run() {
                try{
                    AppState.homeTabIndex = 0;
                    replaceFragment(AppState.appManager.newMainControlFragment());
                }catch(Exception e){
                    e.printStackTrace();
                    AppUtils.logError("ZBar", e.getMessage());
                }
            }
        };

        AppUtils.showConfirmDialog(getActivity(), message, r);
    }

    /**
     * Leaves the camera alone. On confirm, a fresh QrScanFragment replaces this one, and its
     * onResume starts the camera again. The reply handlers use this when no matching record is
     * found.
     */
    private void showFailDialog(String message) {
        Runnable r = new Runnable() {
            public void run() {
                try{
                    replaceFragment(AppState.appManager.newQrScanFragment());
                }catch(Exception e){
                    e.printStackTrace();
                    AppUtils.logError("ZBar", e.getMessage());
                }
            }
        };

        AppUtils.showConfirmDialog(getActivity(), message, r);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The outer try lets the view be returned even when setup fails, with the failure only
        // logged.
        contentView = inflater.inflate(R.layout.my_cameraview, container, false);

        try {
            // define the view variables
            bindViews();

            FrameLayout previewView = (FrameLayout) contentView.findViewById(R.id.cameraPreview);
            scanText = (TextView) contentView.findViewById(R.id.scanText);
            manualInputButton = (Button) contentView.findViewById(R.id.btn_manualInput);

            backButton=(ImageButton)contentView.findViewById(R.id.id_ZBarScan_btnBack);

            // This must run before the camera opens, because autoFocusCallback posts to it.
            handler = new Handler(); // used for auto-focus

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.txtDownloading));
            progressDialog.setIndeterminate(true);
            // The dialog cannot be dismissed with Back. Only its Cancel button, set below, closes
            // it before a reply arrives.
            progressDialog.setCancelable(false);

            alertBuilder = new AlertDialog.Builder(getActivity());

            // only QR codes are decoded
            scanner = new ImageScanner();
            // Every symbology is turned off first and then QR is turned back on. The density
            // settings make ZBar scan every third column and every third row.
            scanner.setConfig(Symbol.NONE, Config.ENABLE, 0);
            scanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);
            scanner.setConfig(Symbol.NONE, Config.X_DENSITY, 3);
            scanner.setConfig(Symbol.NONE, Config.Y_DENSITY, 3);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Matches the hardware Back handling in onResume: both open the app info
                    // select page.
                    replaceFragment(AppState.appManager.newAppInfoSelectFragment());
                }
            });

            manualInputButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switches to manual input in mode 1, the counterpart of mode 0 set after a
                    // scan.
                    AppState.keepManualInputForm = false;
                    AppState.enquiryInputMode = 1;
                    showFragment(AppState.appManager.newManualInputFragment(), AppState.parManualInputName);
                }
            });

            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                    getResources().getString(R.string.txtDownloadCancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel does not stop the request; it only marks later replies to be
                            // ignored for dialogs and navigation.
                            cancelled = true;

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });

            try {
                // The camera is assigned here without checking the static field, so the
                // createPreview call in onResume sees it open and only resumes it.
                camera = openCamera();

                // Create our Preview view and set it as the content of the
                // preview frame.
                cameraPreview = new CameraPreview(getActivity(), camera,
                        previewCallback, autoFocusCallback);
                previewView.addView(cameraPreview);

                // fetch the QR page black list
                String requestBody = AppUtils.buildScanInputJson(AppUtils.ScanMode.SCAN);

                // This sits in the same try as the camera setup, so when the camera fails the
                // black-list request is skipped as well.
                sendQrToServer(requestBody);
            } catch (Exception e) {
                // If opening the camera or building the preview fails, the preview frame is left
                // black.
                previewView.setBackgroundColor(Color.BLACK);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }

        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails at once with a RuntimeException when the host does not implement the
        // interface.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Expects the header object at index 1 and the response object at index 2. The three alert
     * texts are read first, so a reply without them goes straight to the catch.
     */
    @Override
    public void onResult(JSONArray json) {
        try{
            JSONObject headerOutput = (JSONObject) json.get(1);

            JSONObject responseOutput = (JSONObject) json.get(2);

            // The server header is kept as text before headerOutput may be swapped for the stored
            // copy. This way the OK check and the save below always use the server's own reply.
            String originalServerResponse = headerOutput.toString();

            JSONObject alertMessage = (JSONObject) headerOutput.get("alertMessage");

            String text_en = alertMessage.getString("en");
            String text_tc = alertMessage.getString("tc");
            String text_sc = alertMessage.getString("sc");

            // When AppState.timeoutAlertPending is set, the response is not processed. The menu title is shown
            // and scanning resumes on confirm.
            if(AppState.timeoutAlertPending){
                showAlertDialog(AppState.timeoutAlertMessage);
            }else{
                // A header whose status is not OK, or that has no status, is replaced by the
                // stored black list. Only an OK server header is saved for later use.
                if (headerOutput.has(AppState.errorCodeLabel)) {
                    boolean goodResponse = ((String) headerOutput.get(AppState.errorCodeLabel)).equalsIgnoreCase(AppState.httpOkStatus);

                    if(!goodResponse){
                        String storedString = AppUtils.getStoredString(getActivity(), AppState.blackListJsonTag);
                        headerOutput = new JSONObject(storedString);
                    }
                }else{
                    // This message is only logged; the flow goes on with the stored copy.
                    String errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9001);
                    AppUtils.logError("ZBarScan", errMsg);

                    String storedString = AppUtils.getStoredString(getActivity(), AppState.blackListJsonTag);
                    headerOutput = new JSONObject(storedString);
                }

                // The enquiry type comes from the response object at index 2, not from the header.
                String enquiryTypeTag = (String) responseOutput.get(AppState.enquiryTypeTag);

                // qrPageBlackList comes from the server header when it was OK, and otherwise from the
                // stored copy.
                AppState.qrPageBlackList  = AppUtils.getQrPageBlackList(headerOutput);

                JSONObject originalJson = new JSONObject(originalServerResponse);
                if(originalJson.has(AppState.errorCodeLabel)){
                    boolean goodResponse = ((String) originalJson.get(AppState.errorCodeLabel)).equalsIgnoreCase(AppState.httpOkStatus);

                    if(goodResponse){
                        AppUtils.storeString(getActivity(), AppState.blackListJsonTag, originalServerResponse);
                    }
                }

                // This runs after the black list has been updated, because handleCheckStatus
                // checks the enquiry type against it.
                handleCheckStatus(enquiryTypeTag, text_en, text_tc, text_sc);
            }
        }catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
    }

    /**
     * The checks run in order. A black-listed enquiry type shows a language dialog. Empty
     * certificate maps give MA9504, and empty name maps give MA9505. A device without a camera
     * gets the retry dialog. Otherwise nothing is shown and scanning continues.
     */
    private void handleCheckStatus(String enquiryTypeTag, String text_en, String text_tc, String text_sc) {
        try {
            if (AppState.qrPageBlackList.contains(enquiryTypeTag)) {
                // Language setting 1 selects the Traditional Chinese text, 2 selects Simplified
                // Chinese, and any other value selects English.
                if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1) {//TC
                    showIndianParDialog(text_tc);//Traditional Chinese
                } else if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2){//S_CN
                    showIndianParDialog(text_sc);//Simplified Chinese
                }else {
                    showIndianParDialog(text_en);
                }
            }else if(AppState.prfnCertMap.size() == 0 || AppState.prfvCertMap.size() == 0){
                String title = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9504);

                showErrorDialog(title);
            }else if(AppState.parNameToAbbrEn.size() == 0 || AppState.fvNameToAbbrEn.size() == 0){
                String title = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9505);

                showErrorDialog(title);
            }else{
                boolean hasCamera = AppUtils.hasCamera(getActivity());

                if (!hasCamera) {
                    String title = getResources().getString(R.string.Carema_Not_Work_ALERT);

                    showRetryDialog(title);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
    }

    @Override
    public void onFvQrCheckStart() {
        // cancelled is cleared before the dialog is shown, so a reply to this new request is acted
        // on even if an earlier one was cancelled.
        cancelled = false;
        progressDialog.show();
    }

    @Override
    public void onWarning(String... warn) {
        // Shows the first argument in an alert with only an OK button, unless the request was
        // cancelled. At least one argument is needed.
        if (!cancelled) {
            String result = warn[0];

            AppState.appManager.setupAlertBuilder(alertBuilder,"", result, null, getResources().getString(R.string.txtMsgOK));
            alertBuilder.show();
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Called when the FV validity check by QR code is finished and results
     * are ready.
     */
    @Override
    public void onReply(JSONArray json) {
        // A reply counts as good only when it has the status label and that value equals
        // httpOkStatus, ignoring case. A reply whose uuid differs from fvCheckUuid gives MA9407,
        // and a reply that is not good gives MA9207.
        try {
            JSONObject headerOutput = (JSONObject) json.get(1);
            String output = headerOutput.toString();

            boolean goodResponse = headerOutput.has(AppState.errorCodeLabel) && headerOutput.getString(AppState.errorCodeLabel).equalsIgnoreCase(AppState.httpOkStatus);

            if(goodResponse){
                String uuid = (String) headerOutput.get(AppState.uuidKey);

                if(!uuid.equalsIgnoreCase(AppState.fvCheckUuid)){
                    String message = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9407);
                    AppUtils.logError("FVByScan", message);

                    if (!cancelled) {
                        showErrorDialog(message);
                    }
                }else{
                    String code = (String) headerOutput.get(AppState.errorCodeKey);

                    // E1000, E1003 and E1006 trigger a re-check-in. E1002, E9999 and E1004 show
                    // the busy message with the code. E1005 adds the second error code. Any other
                    // code is read as a result record.
                    boolean validate_fail = (code.equalsIgnoreCase(AppState.errorE1000) ||
                            code.equalsIgnoreCase(AppState.errorE1003) ||
                            code.equalsIgnoreCase(AppState.errorE1006)
                    );

                    boolean service_busy = code.equalsIgnoreCase(AppState.errorE1002) || code.equalsIgnoreCase(AppState.errorE9999) || code.equalsIgnoreCase(AppState.errorE1004);

                    if(validate_fail){
                        AppUtils.logInfo("FVByScanErr", code);
                        if (!cancelled) {
                            fvRetryCount++;

                            // For example, with maxFvRetries 3, the first and second failures
                            // reach counts 1 and 2 and each starts a new check-in. The third
                            // reaches 3, resets the count to 0 and shows MA9701.
                            if(fvRetryCount < AppState.maxFvRetries){
                                // The reply to this check-in opens the captcha page with the
                                // stored QR data.
                                checkInService();
                            }else{
                                fvRetryCount = 0;

                                String errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9701);
                                showErrorDialog(errMsg);
                            }
                        }
                    }else if(service_busy){
                        String showCode = code;
                        String message = AppUtils.joinWithParens(getActivity(), AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), showCode);
                        AppUtils.logError("FVByScan", message);

                        if (!cancelled) {
                            showErrorDialog(message);
                        }
                    }else if (code.equalsIgnoreCase(AppState.errorE1005)) {
                        String ldapCode = "";
                        if (headerOutput.has(AppState.parErrorCodeKey)) {
                            // A JSON null counts as absent, so the message then carries an empty
                            // second code.
                            if(headerOutput.get(AppState.parErrorCodeKey) != JSONObject.NULL){
                                ldapCode = (String) headerOutput.get(AppState.parErrorCodeKey);
                            }
                        }

                        String message = AppUtils.joinWithParensDash(getActivity(), AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), code, ldapCode);
                        AppUtils.logError("FVByScan", message);

                        if (!cancelled) {
                            showErrorDialog(message);
                        }
                    } else {
                        if (headerOutput.has(AppState.fvValidityCheckKey)) {
                            JSONObject eachRecord = headerOutput.getJSONObject(AppState.fvValidityCheckKey);

                            long enquiryDate = eachRecord.getLong(AppState.fvEnquiryDateKey);//in ms

                            boolean isDateNull;
                            // An explicit JSON null expiry means no record matched. The fail
                            // dialog then returns to a fresh scanner page.
                            if(eachRecord.get(AppState.fvExpiryDateKey) == JSONObject.NULL){
                                isDateNull = true;
                            }else{
                                isDateNull = false;
                            }

                            if(isDateNull){
                                String message = getResources().getString(R.string.FV_NO_MATCH_RECORD);

                                if (!cancelled) {
                                    showFailDialog(message);
                                }
                            }else{
                                long expiryDate = eachRecord.getLong(AppState.fvExpiryDateKey);//in ms
                                String tdNo = (String) eachRecord.get(AppState.tdNoKey);

                                String natCode = (String) eachRecord.get(AppState.natCodeKey);
                                // The nationality code from the record is turned into a display
                                // name before the result page is opened.
                                String nationality = AppUtils.getFvNationalityName(natCode);
                                String birthDate = (String) eachRecord.get(AppState.dobKey);
                                String statusText = "";

                                if (!cancelled) {
                                    AppState.fvResultSource = AppUtils.PageType.ZBarScannerFragment;
                                    replaceFragment(AppState.appManager.newFvResultFragment(tdNo, nationality, birthDate, statusText, enquiryDate, expiryDate));
                                }
                            }
                        }
                    }
                }
            }else{
                String message = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9207);
                AppUtils.logError("FVByScan", message);

                if (!cancelled) {
                    showErrorDialog(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        } finally {
            // Runs on every path, exceptions included, so the progress dialog never stays on
            // screen after a reply.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onFailure(String... warn) {
        // Works the same way as onWarning: the first argument is shown in an OK alert unless the
        // request was cancelled.
        if (!cancelled) {
            String result = warn[0];

            AppState.appManager.setupAlertBuilder(alertBuilder,"", result, null, getResources().getString(R.string.txtMsgOK));
            alertBuilder.show();
        }
    }

    /**
     * Called when the PAR validity check by QR code is finished and results
     * are ready.
     */
    @Override
    public void onSuccess(JSONArray json) {
        // Mirrors onReply for PAR, using parCheckUuid, MA9405 for a uuid mismatch and MA9205 for a
        // status that is not OK. The error-code classes and the retry rule are the same.
        try {
            JSONObject headerOutput = (JSONObject) json.get(1);
            String output = headerOutput.toString();

            boolean goodResponse = headerOutput.has(AppState.errorCodeLabel) && headerOutput.getString(AppState.errorCodeLabel).equalsIgnoreCase(AppState.httpOkStatus);

            if(goodResponse){
                String uuid = (String) headerOutput.get(AppState.uuidKey);

                if(!uuid.equalsIgnoreCase(AppState.parCheckUuid)){
                    String message = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9405);
                    AppUtils.logError("PARByScan", message);

                    if (!cancelled) {
                        showErrorDialog(message);
                    }
                }else{
                    String code = (String) headerOutput.get(AppState.errorCodeKey);

                    // The second error code is read for every reply, but only the E1005 message
                    // uses it. A JSON null leaves it empty.
                    String ldapCode = "";
                    if (headerOutput.has(AppState.parErrorCodeKey)) {
                        if(headerOutput.get(AppState.parErrorCodeKey) != JSONObject.NULL){
                            ldapCode = (String) headerOutput.get(AppState.parErrorCodeKey);
                        }
                    }

                    boolean validate_fail = (code.equalsIgnoreCase(AppState.errorE1000) ||
                            code.equalsIgnoreCase(AppState.errorE1003) ||
                            code.equalsIgnoreCase(AppState.errorE1006)
                    );

                    boolean service_busy = code.equalsIgnoreCase(AppState.errorE1002) || code.equalsIgnoreCase(AppState.errorE9999) || code.equalsIgnoreCase(AppState.errorE1004);

                    if(validate_fail){
                        if (!cancelled) {
                            // Same retry rule as FV: the count rises first, so maxParRetries - 1
                            // re-check-ins happen before MA9701 is shown and the count is reset.
                            parRetryCount++;

                            if(parRetryCount < AppState.maxParRetries){
                                checkInService();
                            }else{
                                parRetryCount = 0;

                                String errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9701);
                                showErrorDialog(errMsg);
                            }
                        }
                    }else if(service_busy){
                        String showCode = code;
                        String message = AppUtils.joinWithParens(getActivity(), AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), showCode);
                        AppUtils.logError("PARByScan", message);

                        if (!cancelled) {
                            showErrorDialog(message);
                        }
                    }else if (code.equalsIgnoreCase(AppState.errorE1005)) {
                        String message = AppUtils.joinWithParensDash(getActivity(), AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), code, ldapCode);
                        AppUtils.logError("PARByScan", message);

                        if (!cancelled) {
                            showErrorDialog(message);
                        }
                    } else {
                        String surname = "";
                        String givenName = "";
                        String dob = "";//Date of Birth
                        String placeOfIssue = "";
                        String expiry = "";
                        String nationality = "";
                        String tdNo = "";

                        if (headerOutput.has(AppState.parValidityCheckKey)) {
                            JSONObject eachRecord = headerOutput.getJSONObject(AppState.parValidityCheckKey);

                            long enquiryDate = eachRecord.getLong(AppState.enquiryDateKey);//in ms

                            boolean isRegistrantNull;
                            // An explicit JSON null registrant means no record matched, so
                            // PAR_NO_MATCH_RECORD is shown and confirming opens a fresh scanner.
                            if(eachRecord.get(AppState.registrantKey) == JSONObject.NULL){
                                isRegistrantNull = true;
                            }else{
                                isRegistrantNull = false;
                            }

                            if(isRegistrantNull){
                                String message = getResources().getString(R.string.PAR_NO_MATCH_RECORD);

                                if (!cancelled) {
                                    showFailDialog(message);
                                }
                            }else{
                                // This expiry is a time in ms for the registration. The travel
                                // document expiry below is read as text.
                                long expiryDate = eachRecord.getLong(AppState.registrationExpiryKey);//in ms

                                String rrn = (String) eachRecord.get(AppState.rrnKey);

                                if (eachRecord.has(AppState.registrantKey)) {
                                    JSONObject registrantObj = eachRecord.getJSONObject(AppState.registrantKey);

                                    surname = (String) registrantObj.get(AppState.surnameKey);

                                    givenName = (String) registrantObj.get(AppState.givenNameKey);
                                    nationality = (String) registrantObj.get(AppState.nationalityKey);
                                    // The nationality code is replaced by its display name.
                                    nationality = AppUtils.getNationalityName(nationality);

                                    dob = (String) registrantObj.get(AppState.dobKey);
                                    tdNo = (String) registrantObj.get(AppState.tdNoKey);

                                    // The first non-null field wins, in this order: place of
                                    // issue, then the "other" field, then the "other outside"
                                    // field. If all three are missing or null, the value stays
                                    // empty.
                                    if(registrantObj.has(AppState.tdPlaceOfIssueKey)
                                            && registrantObj.get(AppState.tdPlaceOfIssueKey) != JSONObject.NULL){
                                        placeOfIssue = (String) registrantObj.get(AppState.tdPlaceOfIssueKey);
                                    }else if(registrantObj.has(AppState.tdPlaceOfIssueOtherKey)
                                            && registrantObj.get(AppState.tdPlaceOfIssueOtherKey) != JSONObject.NULL){
                                        placeOfIssue = (String) registrantObj.get(AppState.tdPlaceOfIssueOtherKey);
                                    }else if(registrantObj.has(AppState.tdPlaceOfIssueOtherOutsideKey)
                                            && registrantObj.get(AppState.tdPlaceOfIssueOtherOutsideKey) != JSONObject.NULL){
                                        placeOfIssue = (String) registrantObj.get(AppState.tdPlaceOfIssueOtherOutsideKey);
                                    }

                                    expiry = (String) registrantObj.get(AppState.tdExpiryKey);
                                }

                                if (!cancelled) {
                                    AppState.parConfirmationSource = AppUtils.PageType.ZBarScannerFragment;
                                    replaceFragment(AppState.appManager.newParConfirmationFragment(tdNo, nationality, surname, givenName, dob, placeOfIssue, expiry, rrn, enquiryDate, expiryDate));
                                }
                            }
                        }
                    }
                }
            }else{
                String message = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9205);
                AppUtils.logError("PARByScan", message);

                if (!cancelled) {
                    showErrorDialog(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        } finally {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onShowAlert(String... warn) {
        // Works the same way as onWarning and onFailure.
        if (!cancelled) {
            String result = warn[0];

            AppState.appManager.setupAlertBuilder(alertBuilder,"", result, null, getResources().getString(R.string.txtMsgOK));
            alertBuilder.show();
        }
    }

    @Override
    public void onParQrCheckStart() {
        // Clears cancelled and shows the dialog, so the reply to this PAR request is acted on.
        cancelled = false;
        progressDialog.show();
    }

    /**
     * Checks the reply's status and its uuid against checkInUuid, giving MA9202 or MA9402 when
     * they fail. E1001 reads the service status and maintenance details. E1002 and E9999 show the
     * busy message. Any other code opens the captcha page, but only when the status is normal.
     */
    @Override
    public void onCheckInResponse(JSONArray jsonArray) {
        try {
            JSONObject headerOutput = (JSONObject) jsonArray.get(1);
            String output = headerOutput.toString();

            boolean goodResponse = headerOutput.has(AppState.errorCodeLabel) && headerOutput.getString(AppState.errorCodeLabel).equalsIgnoreCase(AppState.httpOkStatus);

            if(goodResponse){
                String uuid = (String) headerOutput.get(AppState.uuidKey);

                if(!uuid.equalsIgnoreCase(AppState.checkInUuid)){
                    String errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9402);
                    AppUtils.logError("ZBarScan", errMsg);

                    if (!cancelled) {
                        showErrorDialog(errMsg);
                    }
                }else{
                    String code = (String) headerOutput.get(AppState.errorCodeKey);

                    if(code.equalsIgnoreCase(AppState.errorE1001)){
                        String status = (String) headerOutput.get(AppState.serviceStatusKey);
                        String suspendStatus = AppState.suspendStatus;
                        String busyStatus = AppState.busyStatus;

                        // Under E1001 only the suspend and busy statuses show a message; any other
                        // status shows nothing.
                        if(status.equalsIgnoreCase(suspendStatus)){
                            JSONObject maintenanceInfoObj = headerOutput.getJSONObject(AppState.maintenanceInfoKey);
                            String type = (String) maintenanceInfoObj.get(AppState.typeKey);

                            String urgentStatus = AppState.urgentStatus;
                            String scheduledStatus = AppState.scheduledStatus;

                            // Urgent maintenance shows a fixed message, and scheduled maintenance
                            // shows the end time. Any other type falls back to MA9999.
                            if(type.equalsIgnoreCase(urgentStatus)){
                                AppUtils.logInfo("ZBarScan", getResources().getString(R.string.SERVICE_STATUS_SUSPEND_URGENT));

                                if (!cancelled) {
                                    String sentMsg = getResources().getString(R.string.SERVICE_STATUS_SUSPEND_URGENT);
                                    showErrorDialog(sentMsg);
                                }
                            }else if(type.equalsIgnoreCase(scheduledStatus)){
                                long startTime = (Long) maintenanceInfoObj.get(AppState.startDateTimeKey);
                                long endTime = (Long) maintenanceInfoObj.get(AppState.endDateTimeKey);
                                String message = (String) maintenanceInfoObj.get(AppState.messageKey);
                                String resultMsg = "";

                                String scheduled1 = getResources().getString(R.string.SERVICE_STATUS_SUSPEND_SCHEDULED_1);
                                String scheduled2 = getResources().getString(R.string.SERVICE_STATUS_SUSPEND_SCHEDULED_2);

                                // The message is built from the maintenance end time, the current
                                // language code and two resource text parts.
                                resultMsg = AppUtils.formatSuspendTime(getActivity(), AppState.languageCode, endTime, scheduled1, scheduled2);

                                AppUtils.logInfo("ZBarScan", resultMsg);

                                if (!cancelled) {
                                    showErrorDialog(resultMsg);
                                }
                            }else{
                                String title = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9999);
                                AppUtils.logError("ZBarScan", title);

                                if (!cancelled) {
                                    showErrorDialog(title);
                                }
                            }
                        }else if(status.equalsIgnoreCase(busyStatus)){
                            String showCode = code;
                            String message = AppUtils.joinWithParens(getActivity(), AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), showCode);
                            AppUtils.logError("ZBarScan", message);

                            if (!cancelled) {
                                showErrorDialog(message);
                            }
                        }
                    }else if(code.equalsIgnoreCase(AppState.errorE1002) || code.equalsIgnoreCase(AppState.errorE9999)){
                        String showCode = code;
                        String message = AppUtils.joinWithParens(getActivity(), AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), showCode);
                        AppUtils.logError("ZBarScan", message);

                        if (!cancelled) {
                            showErrorDialog(message);
                        }
                    }else{
                        String status = (String) headerOutput.get(AppState.serviceStatusKey);
                        String normalStatus = AppState.normalStatus;

                        if(status.equalsIgnoreCase(normalStatus)){
                            // Once a token is stored, later scans skip check-in: validateScan then
                            // calls validatePar or validateFv directly. The session id is reset to
                            // empty for the new service URL.
                            AppState.tokenId = (String) headerOutput.get(AppState.tokenIdKey);
                            AppState.serviceUrl = (String) headerOutput.get(AppState.urlHeadKey);
                            AppState.sessionId = "";

                            // In the UAT environment the host part of the returned service URL is
                            // rewritten before use.
                            if(AppState.currentEnvironment == AppUtils.Environment.UAT){
                                AppState.serviceUrl = AppState.serviceUrl.replace("uat-webapp.example", "10.26.201.117");
                            }

                            AppUtils.logInfo("ZBarScan", "The service is checked in");

                            if (!cancelled) {
                                // Uses the sequence values set at scan time, -1 and 0, together
                                // with the scanned service code and text.
                                replaceFragment(AppState.appManager.newParCaptchaFragment(sequenceNo, sequenceIndex, serviceCode, qrData, "", "", "", "", "", "", "", "", "", "", "", "", ""));
                            }
                        }
                    }
                }
            }else{
                String title = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9202);
                AppUtils.logError("ZBarScan", title);

                if (!cancelled) {
                    showErrorDialog(title);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
            // Parse and other errors are shown with a method tag through showAlertDialog, so
            // confirming resumes scanning here.
            showAlertDialog("[onCheckInResponse] " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
            showAlertDialog("[onCheckInResponse] " + e.getMessage());
        } finally {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void showCheckInLoading() {
        // Like the two check-start callbacks, this clears cancelled before showing the dialog.
        cancelled = false;
        progressDialog.show();
    }

    /**
     * Called when this fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        try{
            // A page hit is reported on each resume when a network is available. A failure here is
            // printed and does not stop the camera setup below.
            if(AppState.appManager.isNetworkAvailable()){
                String hitCountUrl = getResources().getString(R.string.OT_PAR_QRSCAN_HIT_COUNT_URL);
                new HitCountTask(getContext()).execute(hitCountUrl);
            }
            AppUtils.logInfo("HITCOUNT", "QRSCAN_HIT_COUNT");
        }catch(Exception e){
            e.printStackTrace();
        }

        try {
            AppUtils.logInfo("AAA", "onResume()");
            // After onPause has released the camera, createPreview opens a new one. Any pending
            // app-wide alert is closed before scanning resumes. A camera failure arrives as a
            // RuntimeException and is only printed.
            createPreview();

            if (AppState.alertDialog != null) {
                AppUtils.logInfo("AAA", "dismiss alert");
                AppState.alertDialog.dismiss();
            }

            resumeCamera();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // The root view must be focusable and focused to receive key events. Only the Back key's
        // release is consumed; every other key event returns false.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    if( event.getAction() == KeyEvent.ACTION_UP ) {
                        replaceFragment(AppState.appManager.newAppInfoSelectFragment());

                        return true;
                    }
                }

                return false;
            }
        } );

        //If language not aligned
        if(!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())){
            replaceFragment(AppState.appManager.newQrScanFragment());
        }
    }

    /**
     * Called when this fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            AppUtils.logInfo("AAA", "onPause()");
            // The camera is released on every pause. Because this leaves the static field null,
            // the next onResume reopens the camera through createPreview.
            releaseCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the background that bindViews set on the shared root view. The two gc calls are
        // only requests to the runtime.
        AppState.currentView.setBackgroundDrawable(null);

        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Has no methods; onAttach uses it only as a type check on the host.
     */
    public interface OnFragmentInteractionListener {
    }
}
