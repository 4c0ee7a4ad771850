/*
 * Runs the captcha step in front of the PAR and FV validity enquiries. It gets a captcha from the
 * server, or one of two built-in demo captchas in the PROTOTYPE environment, puts its characters
 * on nine keys, and sends the keys the user selected for validation. A correct answer leads to
 * submitEnquiry, which posts the PAR or FV check by QR code or by manual input; the matching reply
 * handler then builds the next fragment from the reply. Each request stores a fresh UUID in
 * AppState, and each handler treats a reply with a different UUID as an error, while
 * downloadCancelled lets the progress dialog's Cancel button suppress later UI steps. Re-check-in
 * codes call checkInAgain, whose reply renews the token and fetches a new captcha, and a
 * Handler-posted timeout shows a dialog that checks the service out.
 */
package hk.gov.valneren.mobileapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements eight callback interfaces so that every network task can report back to this one
 * object. The start callbacks show the progress dialog. The result callbacks receive a JSONArray
 * whose element at index 1 is the reply object. The string callbacks show result[0] in an alert.
 * The UUID check at the top of each result handler ties a reply to the request that set the
 * matching AppState field.
 */
public class ParCaptchaFragment extends BaseFragment implements ParseCallback<String>, ServiceCallback<String>,
        DownloadCallback<String>, StatusHandler<String>,
        ResponseHandler<String>, ResponseCallback<String>,
        ProgressHandler<String>, UpdateCallback<String> {

    /**
     * Shows the captcha picture. It is set either from a Bitmap carried in the captcha reply or
     * from base64 data decoded in this class.
     */
    ImageView captchaImage;
    ImageButton backButton;
    ImageButton btnRegenerate;
    Button submitButton;
    /**
     * These are the nine answer keys. Their labels come from the captcha characters, one per key
     * in order. Their selected state lives in key1Selected to key9Selected, not in the buttons.
     */
    Button key1Button;
    Button key2Button;
    Button key3Button;
    Button key4Button;
    Button key5Button;
    Button key6Button;
    Button key7Button;
    Button key8Button;
    Button key9Button;
    /**
     * Inflated in onCreateView. bindViews and every findViewById call in this class look views up
     * in it.
     */
    View rootView;
    String demoFvStatusText;
    /**
     * Reused by every string callback (onMessage, onWarning, onNotice, onFailure, onError,
     * onShowAlert, onProgress) to show result[0] with an OK button.
     */
    AlertDialog.Builder alertBuilder;
    /**
     * Indeterminate and not cancelable. The start callbacks show it, each reply handler dismisses
     * it in its finally block, and onPause dismisses it too. Its only button sets
     * downloadCancelled.
     */
    ProgressDialog progressDialog;
    Drawable backDrawable;
    /**
     * The demoPar fields are set by fillDemoParData or fillDemoParDataByQr. Only navigateNext
     * reads them, passing them to the PAR confirmation fragment in the PROTOTYPE environment.
     */
    String demoParTdNo;
    String demoParNat;
    String demoParSurname;
    String demoParGivenName;
    String demoParDob;
    String demoParPlaceOfIssue;
    String demoParExpiry;
    String demoParSlipNo;
    /**
     * demoFvTdNo and demoFvNat are set by the FV demo fillers and passed to the FV result fragment
     * in the QR branch of navigateNext.
     */
    String demoFvTdNo;
    String demoFvNat;

    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Each demo key set has nine entries, one per key in order, and all letters of its answer
     * appear in the set. In set A, the answer CNXT sits on keys 2, 4, 5 and 6. In set B, the
     * answer LHWX sits on keys 2, 4, 6 and 7.
     */
    String[] demoKeysA = new String[]{"A", "C", "D", "N", "T", "X", "M", "5", "7"};
    String demoAnswerA = "CNXT";
    String[] demoKeysB = new String[]{"6", "W", "8", "H", "3", "X", "L", "T", "7"};
    String demoAnswerB = "LHWX";
    /**
     * Flipped by every loadDemoCaptcha call, so the demo captchas alternate A, B, A and so on.
     */
    boolean useDemoSetA = true;
    /**
     * Set only by loadDemoCaptcha. In the PROTOTYPE environment isCaptchaMatch compares the
     * entered keys with it; elsewhere the server decides and this stays empty.
     */
    String expectedCaptcha = "";
    /**
     * Rebuilt from the key flags by getEnteredCaptcha before each local comparison or server
     * validation, and cleared by resetKeySelection.
     */
    String enteredCaptcha = "";

    /**
     * Set to true only by the progress dialog's Cancel button, and reset to false by each start
     * callback. While it is true, the reply handlers skip retries, error dialogs and navigation,
     * and the string callbacks show nothing.
     */
    boolean downloadCancelled = false;

    /**
     * Read from RESULT_CODE with a default of -1. With -1, the back button and the back key go to
     * the QR scan screen, and only when the device has a camera. Any other value calls handleBack.
     */
    int resultCode;
    /**
     * Compared case-insensitively with PRFN. That value selects the PAR enquiry and any other
     * value selects FV, in both scan and input mode. It must be non-null whenever submitEnquiry or
     * navigateNext runs.
     */
    String qrEnquiryType;
    /**
     * Sent unchanged as the qrCode field of the PAR and FV QR checks.
     */
    String qrCode;

    /**
     * 0 means the enquiry uses the scanned qrCode, and 1 means it uses the manual fields below.
     * For any other value, submitEnquiry and navigateNext do nothing. A missing argument reads as
     * 0.
     */
    int enquiryMode;

    // Manual PAR enquiry input
    String nat1;
    /**
     * checkParByInput sends passportNo1, nat1 and slipNo1, and the no-match PAR result shows them
     * again. passportNo1 also replaces a JSON null document number in a matched input reply.
     */
    String passportNo1;
    String slipNo1;
    /**
     * rrn1 to rrn4 are not sent by any request here. They are carried only so that onResume can
     * pass every argument to a recreated fragment.
     */
    String rrn1;
    String rrn2;
    String rrn3;
    String rrn4;

    // Manual FV enquiry input
    String nat2;
    /**
     * passportNo2, nat2 and the three date parts feed checkFvByInput and the no-match FV screen.
     * dob2 itself is read only by navigateNext and by the recreation in onResume.
     */
    String passportNo2;
    String dob2;
    String dobDay2;
    String dobMonth2;
    String dobYear2;

    /**
     * Records which request is in progress when a re-check-in happens. onCheckInResponse accepts all
     * six types and fetches a new captcha for each.
     */
    private AppUtils.RequestType requestType = AppUtils.RequestType.GET_CAPTCHA;
    /**
     * Each counter counts re-check-in replies for one kind of request. It is reset to 0 when that
     * request is started fresh, and again when it reaches its AppState maximum, at which point
     * MA9701 is shown.
     */
    private int captchaRetries = 0;
    private int validateRetries = 0;
    private int parQrRetries = 0;
    private int fvQrRetries = 0;
    private int parInputRetries = 0;
    private int fvInputRetries = 0;

    String pendingText = "";
    String[] pendingLines = null;

    /**
     * Both are created in prepareTimeoutDialog. Every removeCallbacks and postDelayed call in this class
     * needs prepareTimeoutDialog to have run first.
     */
    Handler handler;
    Runnable timeoutRunnable;
    /**
     * Selection flags for the nine keys. The key listeners toggle them and resetKeySelection
     * clears them; getEnteredCaptcha reads only these flags, never the button colours.
     */
    boolean key1Selected;
    boolean key2Selected;
    boolean key3Selected;
    boolean key4Selected;
    boolean key5Selected;
    boolean key6Selected;
    boolean key7Selected;
    boolean key8Selected;
    boolean key9Selected;

    /**
     * Labels the keys with the captcha characters and shows the bitmap. The two steps have
     * separate try blocks. If captchaText has fewer than nine characters, the keys up to that
     * point get new labels, the rest keep their old ones, and the image is still shown and the
     * selection cleared.
     */
    private void showCaptchaBitmap(String captchaText, Bitmap b) {
        try {
            char[] captchaChars = captchaText.toCharArray();

            key1Button.setText(String.valueOf(captchaChars[0]));
            key2Button.setText(String.valueOf(captchaChars[1]));
            key3Button.setText(String.valueOf(captchaChars[2]));
            key4Button.setText(String.valueOf(captchaChars[3]));
            key5Button.setText(String.valueOf(captchaChars[4]));
            key6Button.setText(String.valueOf(captchaChars[5]));
            key7Button.setText(String.valueOf(captchaChars[6]));
            key8Button.setText(String.valueOf(captchaChars[7]));
            key9Button.setText(String.valueOf(captchaChars[8]));
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }

        try {
            captchaImage.setImageBitmap(b);
            captchaImage.invalidate();

            // Clearing the selection here means every newly shown captcha starts with all keys
            // grey and an empty answer.
            resetKeySelection();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
    }

    /**
     * Works like showCaptchaBitmap but takes the image as URL-safe base64 text, as kept in
     * AppState.captchaBase64Image. promptCaptchaRefresh uses it when a failed validation reply
     * already carried the next captcha.
     */
    private void showCaptchaBase64(String captchaText, String captchaData) {
        try {
            char[] captchaChars = captchaText.toCharArray();

            key1Button.setText(String.valueOf(captchaChars[0]));
            key2Button.setText(String.valueOf(captchaChars[1]));
            key3Button.setText(String.valueOf(captchaChars[2]));
            key4Button.setText(String.valueOf(captchaChars[3]));
            key5Button.setText(String.valueOf(captchaChars[4]));
            key6Button.setText(String.valueOf(captchaChars[5]));
            key7Button.setText(String.valueOf(captchaChars[6]));
            key8Button.setText(String.valueOf(captchaChars[7]));
            key9Button.setText(String.valueOf(captchaChars[8]));
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }

        try {
            // Malformed base64 makes Base64.decode throw IllegalArgumentException, which the catch
            // logs; the old image then stays and the selection is not reset. Bytes that do not
            // form an image make decodeByteArray return null, which clears the view.
            byte[] decodedCaptcha = decodeBase64(captchaData);
            Bitmap b = BitmapFactory.decodeByteArray(decodedCaptcha, 0, decodedCaptcha.length);

            captchaImage.setImageBitmap(b);
            captchaImage.invalidate();

            resetKeySelection();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
    }

    /**
     * Starts the PAR check by manual input. The reply goes to onPayload, which matches it against
     * AppState.parCheckUuid set here.
     */
    private void checkParByInput(String parTdNo, String parNat, String parSlipIdNo) {
        try {
            // The first URL is replaced in both branches. DEV uses the .php endpoint and every
            // other environment uses the services path; each request builder below follows the
            // same pattern.
            String checkUrl = AppUtils.prependBaseUrl(getActivity(), "validityCheckPARbyInput.php");

            if (AppState.currentEnvironment == AppUtils.Environment.DEV) {
                checkUrl = AppUtils.prependBaseUrl(getActivity(), "validityCheckPARbyInput.php");
            } else {
                checkUrl = AppUtils.prependBaseUrl(getActivity(), "services/validityCheckPARbyInput");
            }

            // Prepare request body.
            long t = System.currentTimeMillis();
            // The UUID is android_, then the timestamp of the last check-in, then the current
            // time. For a uuidTimestamp of 123 and a time of 456 it is android_123_456. The reply
            // handler compares it ignoring case.
            AppState.parCheckUuid = "android_" + AppState.uuidTimestamp + "_" + Long.toString(t);
            AppUtils.logInfo("PARCheckByManualUUID", AppState.parCheckUuid);

            JSONObject checkHeaders = new JSONObject();
            // The session id header carries the value taken from the captcha reply in
            // onCaptchaResult. A successful re-check-in clears it until the next captcha reply
            // arrives.
            checkHeaders.put(AppState.sessionIdName, AppState.sessionId);

            // The slip number is sent under rrn, and the nationality display value is first mapped
            // through getNationalityAbbr.
            String checkBody = AppUtils.buildNestedPersonJson("uuid", AppState.parCheckUuid,
                    "tokenId", AppState.tokenId,
                    "rrn", parSlipIdNo,
                    "nationality", AppUtils.getNationalityAbbr(parNat),
                    "tdno", parTdNo,
                    "registrant").toString();

            InputValidityTask parCheckByInputTask = new InputValidityTask(getActivity(), this);
            // The three arguments are the URL, the header JSON and the body JSON. An exception
            // before this line is only logged, so no request goes out and no progress dialog
            // appears.
            parCheckByInputTask.execute(checkUrl, checkHeaders.toString(), checkBody);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
    }

    /**
     * Stops the timeout, then asks the user to confirm the captcha box message. Only on
     * confirmation does the callback restart the timer and either fetch a new captcha (when
     * getNewCaptcha is true) or redisplay the one stored in AppState. In PROTOTYPE it loads the
     * next demo captcha instead.
     */
    private void promptCaptchaRefresh(final boolean getNewCaptcha) {
        handler.removeCallbacks(timeoutRunnable);

        Runnable callback = new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppState.currentEnvironment != AppUtils.Environment.PROTOTYPE) {
                        // The timer restarts before the fetch. When the fetch succeeds,
                        // onCaptchaResult restarts it again, so the full period counts from the
                        // moment the new image appears.
                        resetCaptchaTimer();

                        if (getNewCaptcha) {
                            // Marks the coming request as a captcha fetch with a fresh retry
                            // count, so a re-check-in code in its reply is counted from zero.
                            requestType = AppUtils.RequestType.GET_CAPTCHA;
                            captchaRetries = 0;
                            fetchCaptcha();
                        } else {
                            showCaptchaBase64(AppState.captchaText, AppState.captchaBase64Image);
                        }
                    } else {
                        loadDemoCaptcha();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppUtils.logError("ZBar", ex.getMessage());
                }
            }

        };

        AppUtils.showConfirmDialog(getActivity(), getResources().getString(R.string.txtCaptchaBoxMessage), callback);
    }

    /**
     * Sets the activity title and screen background and binds the back, regenerate, submit and key
     * views from rootView. It must run after rootView has been inflated.
     */
    private void bindViews() {
        getActivity().setTitle(getString(R.string.activity_title));

        // AppState.currentView keeps this screen's root view; onDestroy clears its background
        // again.
        AppState.currentView = rootView.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        backButton = (ImageButton) rootView.findViewById(R.id.parCaptcha_btnBack);
        backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);

        captchaImage = (ImageView) rootView.findViewById(R.id.par_Captcha_Image);

        btnRegenerate = (ImageButton) rootView.findViewById(R.id.PAR_Captcha_Btn_Regenerate);
        submitButton = (Button) rootView.findViewById(R.id.PAR_Captcha_Btn_Submit);

        key1Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_1);
        key2Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_2);
        key3Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_3);
        key4Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_4);
        key5Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_5);
        key6Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_6);
        key7Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_7);
        key8Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_8);
        key9Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_9);
    }

    /**
     * Ends the service session after a captcha timeout. It runs only from the timeout dialog's OK
     * button, and only when a token and a service URL are present. The reply goes to onResult,
     * which always ends on the main menu.
     */
    private void checkOutService() {
        try {
            String checkoutUrl = AppUtils.prependBaseUrl(getActivity(), "destroyToken.php");

            if (AppState.currentEnvironment == AppUtils.Environment.DEV) {
                checkoutUrl = AppUtils.prependBaseUrl(getActivity(), "destroyToken.php");
            } else {
                checkoutUrl = AppUtils.prependBaseUrl(getActivity(), "gate/checkout");
            }

            // Prepare request body.
            long t = System.currentTimeMillis();
            // onResult accepts only a reply that carries this UUID.
            AppState.checkOutUuid = "android_" + AppState.uuidTimestamp + "_" + Long.toString(t);
            AppUtils.logInfo("CheckOutUUID", AppState.checkOutUuid);

            JSONObject checkoutHeaders = new JSONObject();
            checkoutHeaders.put(AppState.sessionIdName, AppState.sessionId);

            // The body carries only the UUID; the session id travels in the header.
            String checkoutBody = AppUtils.buildJsonPair("uuid", AppState.checkOutUuid).toString();

            CheckOutTask checkOutTask = new CheckOutTask(getActivity(), this);
            checkOutTask.execute(checkoutUrl, checkoutHeaders.toString(), checkoutBody);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
    }

    /**
     * Shows one of the two built-in demo captchas, records its answer and switches sets for the
     * next call. For example, the first call shows set A and expects CNXT, the second shows set B
     * and expects LHWX, and the third shows set A again.
     */
    private void loadDemoCaptcha() {
        if (useDemoSetA) {
            key1Button.setText(demoKeysA[0]);
            key2Button.setText(demoKeysA[1]);
            key3Button.setText(demoKeysA[2]);
            key4Button.setText(demoKeysA[3]);
            key5Button.setText(demoKeysA[4]);
            key6Button.setText(demoKeysA[5]);
            key7Button.setText(demoKeysA[6]);
            key8Button.setText(demoKeysA[7]);
            key9Button.setText(demoKeysA[8]);

            // The embedded image is URL-safe base64, so it goes through decodeBase64 just like the
            // server images.
            byte[] decodedCaptcha = decodeBase64("_9j_4AAQSkZJRgABAQEAYABgAAD_2wBDAAIBAQIBAQICAgICAgICAwUDAwMDAwYEBAMFBwYHBwcGBwcICQsJCAgKCAcHCg0KCgsMDAwMBwkODw0MDgsMDAz_2wBDAQICAgMDAwYDAwYMCAcIDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAz_wAARCAA8AMYDASIAAhEBAxEB_8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL_8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4-Tl5ufo6erx8vP09fb3-Pn6_8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL_8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3-Pn6_9oADAMBAAIRAxEAPwD6F06ysobZZFt472O2t3ZZLmTMc8KKULgDI5IJwcjIb5lDKas_Z9tpNZMs-bqN4_syoqgPtOfLO3cdxCFWdF2gE5LYqOWG6tlls7yO6drWAyyzJuyQM5kL_wCsOS2T94IQF28fLqaZYNGqefpunrCjvPNIrqRbMQwxlHAzjgrtCNnnlq_qypW6s_GfaWV31KL28aC3uF2pp9mrxtDseQqQiuWDKp3DjcWOQAFKksWFRQX1yq7Y7PyTbsghjkCyrCxjIkOFQE5Zxzs2ybWx_C41Rdrc28Me_wDfM7yhIEkCrEw8x1jGCPMJ_gYfdzhcbTWfcwQzz7Wkt7qf5oICrP5gLHcys-XOX3MvXIzy27JGca3M_eRX1juQzWkdt5DeTtt5IWj3RyiY4DtvdIx90KFBwCvTjeMir1hHZx2trGZJCrWwiRWdPJdWbBhAxt-XLEqTn5fuydWjls9WaCNYry5lynmMxYqzopRiCd21yQ4UMeTtx13U-WWSa_jnjW_HnK00cNxGpnmyQQEIyqoVBywIDB8MQdtTUqcytzF05Kd3Iba2EMl7azWy2MMxRfIlI8v5jkKvDsyr80YBIJVVIBGdxhtZ2jv7ueCa3FjbuZY1b7sfzDDEPzuLNux_EyIOu6l8ya3WORI7SOSRBDbG4m85mG9jkHiZmLNIGHyttZd2TmnRWcl95fmbd14372C4aQNHjptTLfMVzkqBsXaxAypqHLTVlx-HXYkuLGPSLVo1t7Vt0RIhm--ChYKCAzBwoQ_38Zbn5sVWt9Qj06wlkkhWSTzk8tmLIbh8xOUwGyAgGRvD8KuD2qzFdKt3A0MvmzSymDdbIJBJtLFDw33XDHG45yOpKsKNGsWeCOSFWhhkaNd8bqiyJIzBchR2KqR8pOGfcSrErzOtaPvG17wv_wAAim0pRbI6xxuPlQyrD5Ea_fjdmQYXBVgqqcHK52sd26eyvnuUunuGM1vDAgRolSYCMIu4R54J3MBkIEG1SwZjiprzzreZY1njWaaJ45JBNj7J5jbn4C7AocBc5BZwRgfdLYbiPStIkmaWWafAluRGjqiAfKNwztjVfLyckgBVHyg1zyr2p7BHEJpXHpoX9o6bZ28bTQrawsfMk83ALdGViCQI_u4YD5SedrZZNXgZNNWG13rNbSkR4eRclNyKwEnyhgwI-Xksw_vV8p_Fz_gojshl0nwfpyTW67I11G_3IGwoDPHCGyNx5BkZs5-4pxt5H4XftWeK_iL48bT_ABf43uNP0fU7O7glkVI7dEklhkSMh0VRHtkdTvbnjbuGc0R5-a55ks4hCSjF82rPpb4j_HjwT8MW-w6v4n046hFIyXFpCv2qTJIJUiLzBG67s4Ygk7vm_vdZ4R8a6b478GWerabMt5puoQzPbyorPuVlKbChDAEH5OePk-7_AAv8Q_sqfA7Tfi78XbmO8-0XfhfRd000jKYftO5tkKNtY-WGJ3E7h91hkZr7n0nwvHoOjw2un_6LprMILeG1Pk28LEoIyoRlUMrMRkAE99vVary5lyzZ24HHV60XOtZIsW2nRm586S1nvrqQJHnJguWKOVaQnzC-44BwwUYC_NnGaOrq2q6lJa21nDuR1VViPmKxU5IXcSv3c4U7QE3KcgVpz6dcak5m8lmtL6QxFYpThkG4EjaruobgkA7cBVHJwtxNKtFt2klvE8ySUPAEHmOAQpyVUYbDgnK4JyzEjNc0a3LNP8P-B_wD0oYqMXdlHU4baWzjkvFjvJCHlVyG_fRHazvjBEfykHBTJxgH5aq300lvZLNDZx3W5lCGRw8m1trLlVQM4VWUA5UgMuARuLWrNrr7A1xI037qcpMhVmYKwdgxYEAgArxtVRtyCpbdVqws2aCOKe0uFUCKHzoZmJIRTg4ydp9Djh8c_LmsJVOWn732W_xKjWsVZi92n7yKSaO4DSzMu2SJmUZXJJHYxooYhgpGTharWumQy6czC3aa1mkzEdu5UdRGAFKH7vl7hu27lVSchwQbepWSapdrYxSSN9oPmMl0HEkZ2lgUHXIz1c_Nt25O3FQ21r9liaGS4mHlmFoYJ5FXaM5OTtOGTdyMjcOcjrRzQly8puq3ue67FiLRRHqZY-XdRhtx8lis8rDcEAwoJAEfBLZxvODuws1xpcdrexXEdxNa29uQjGPEa7dzMTgt9wKx6kAEbkADBTVjmhuNq3DHyH2J5xY_aUKxod6gFcY-6CFBGfmUhWNS3Hhua1mjV5bqSRQ843qFDuo_eZUL5gDGMNuAOVYrnnLY8_JUai_l38yPa-8lJ9Cvr1na3Ukgv5lFrJO7qcOCrDAC8FR8o3DgNgBV3HFFRfZP7JgYSR6hItwyBXNgJZV8uNRghhtI-fBbCklcAEZNFTTxijGzV_8At3_gnVTrKK5U_wCvuJGlS5vVN1eRTCxV3MiwsIppGOCwGCgO9Sd2COFbHG4O03T1toLATTTWdtJ5rfLebd_K90XLbtuzI5O7GT0qZbW6eZQt07T3GxkHlGNrdizHA5IU7gcLgqRvxztqS8vdsMzLdxtMSqpFI25ZXIzknPUlM43Dp-LfQTxNmonxKqSjrT1j17eZTjvJtMvoYZIXZ1lMnmSL8qhAoE24lSRsU7nPBLAdNtQw2V3CYWZrGGaZ2wbnMQ8tSxcZ4YKD8vzksdnpuC_OP7X_AO2JrPgvxZceEfCd0bGXT4RbajdhI3eOfHzLCTkREK-1nUhixIG0rurhfg_-zx46-NXhi48Xf8JVqVjeGOQ6U8809xcX3lna_wC8yTGoJYbsbjtYFQOa4_r0ou0I3ZyLGcsrQjc-ztEtZNbupJVlihufIQRkQbFXOVOOOWJVMn09AqqY7T571ZWtfO87dDFGhby5FUsqypIcmMEEjAAUrnHy5C_J_wCzf-2Lrx8Taf4W8VLc67Dqt9FZpfPcFb208x-VdyMyrvIchjv3A5YjivsKykaaOK4kMn-vZI23fvgpG4cszBg0ZkbjbnOcjGaqOJ59WdlPFKqtj5y8Sf8ABQfwz4X8afZLfQ9c1Gzt7grd3vmpDNkNt3JGRhvlUjaTFyzcDbml_aF-Li_Ev4G3mu-CPHlzarooSfUYoCYbu8dpUjUPkh02K7jIysmzrhVrhf23_hr_AG7-0T4VtYBb2cniOGCxmmEKov2nzijFo-GyokiX5hzt4PevJ_i5-zh4r-Ck7Tarp7TabuCrqFt-8tnJ6Atwyn2fHtmsKkpX948upiar5oz1R9ufsZaJHpf7Pmh_2bdfaI763W8uJZbhpT57A-ZHjHyqGzjgZMf8W75u8up7ePUVm2fbFt5JJJVlgEkrL8q7QpCK5KsQSxJC7c87C3j_AOw34oVv2aNHjS8hhbTZp4ZBND5hWQzOVwT_ALDLu_2a9g1ab7QmxbhVRny7SCOF3VnJUPIfmA-VQMbR8vcbaUZSvoerg4yUU12NBre1uyqtt3qoKsinzGDB0O7dtDKxKZJb58MR1wueJ2vABp_l7vsqmRlZiC-2RirYyjAg4J2Ev839zCua1vhc_LHcQllZ0DjzVAJCo7MergqDu7ja3atLTmhkuxb_AGqaZCvlyQIpm-Ufd5XrgKVz3zihuNOPxHRCo18R4X8Yf2MfB_j3w9HHY6fZ-G9YaUwWt9YoqwzsvysGhBG5TlcHaH-7_Dmvjv4w_BHxB8DfEg0_XLRU89fNtLmNt9rdpnGY3HB91xkeg61-kXmyTWcMr7vLhURRCENKCApUOXbDEFyMq3zAMd3avi39r3xfY_Fb9qaz0CW-kh0fSLmDTbm5edXWKRmX7S67tqgrnZgtj9zzRQrTk9Ty8woUeS9uWVzif2c_2j9Q-AOuTNDbw3emakw-1x7QJXUdCrjnj0OfonWvur4M_Gnwr8YNOk1bQ76OSa6kDXdrKuySyGx32zLjOSsb8gkbsYBVTXxF-118CNN-A3xEistJ1F7i1vkadLeaNlmtlDEBmJBBjYltj7ixCkNzgtzXwd8BeOPFmvLJ4Jstca8T921xZEwrB_FzJkBB8vcgH2ratGMo86kc-HxtXDy9m_hP0itZP7Mm2XNrCrW8BWCZIPJiVCclshuC3zD7gz6N_E5oWitmjt7Xy2uJgesgit1PQA5GVK71HT5i3yjdtOJ8JNK1bwH8MtC03xFqzaxr2n2wFy8a-c6t5zyqdxPzlUKICwG4AsNxLVvW_l6VYrbymJWiVoceUSqqylxw3yjJ3Z_yW82daNvd_r-vkfRRr8659jM8V-MIdC8JalrFxI0rafYvfSvLLIyyRokj5UYG0L5fB-XcoI5O6uZsPj3caL4Itde8UeF9Q0a1aBbqeSJUu10pHPnIs6fJMrKF3NshIGRkttrvNauobnUY8zRxzWkzhzKwWRNwGOhPOWfPBXC9Mba8R_4KAeIIvC_7Nd3al7dv7au4rK3kiHOVlMj5LYZsCA_OBg-b_tVVK8pq8Sq9bkhzLQ7nw5-0l4D8YaO1xY-KNCvHAfyVuGa2k819zMDDIU8w7WXB2fN0yK6sLILJrqSOOSzSykjDSOWWRl4KBgzFmDA5YHBC55xlOL_ZU8EWvhz9n3wjostqlx51gLy4WVAzk3GZGXawHyh5QqlQxyOh6VsfC_wBa_DT4c6b4Zs7qO8t9BtWhaVYdqzu3zmYfe2hnJJXLZ242gKornqKMG1G8f6_AnCYiq-VS6nU_aWkvsW_2hXVmluUeV1wSrBsKSRIflGMgge9UH09bi2Rdkc0ikRqzx_LLJjJQqQcnZHEMMBnbxg7tsumuINLCyLJDHInlyeSgXZhSfuEgNkMo53fdXpWhb7pb7e8m543ACRb5P3Y-df3jcBlzuGeoDgVzVKkkr_j_X9eZ6Crct3EzNUn-wfZ92pTWsMMWI337925mBA8v7oHl4wPl-X1oq4t9DpN9tWaZZMMruz-YSu7cgIOc8Mfm7ndyTuClRDEVnFP9GHtJdF-A1YWng2wyLc_ajtkKxouYj1JfIOTuxk8ZZvmHWq_2WNolDLcXA4jbywPNG6Qlt7KCchmPTCblGAp62p7NHsbcs0e6Qb23MqcFCI9_X-Y-g25pt_pca-dP5s9wLqQtnC7WJI4IIzzsyCB26Dbmva9tLm0Pk4zij87_wBq3wHqHgT47-JPt0MkMOq6hNqFpIVKrPFJKz8FupTO0-4avoz9nn9r3wVo3wc0HS9U1oaDeaPbpbSxLaTPIwVSgZWCkYYFWKhh1YbRt3N7d42-Hmj_ABM077Nrui2-q2rSMZDe_wCsiYlm3I4zs3A4Dg89MV53d_sNfC-3uW8vRriZdisxF_cskZO35flY_wC1_e_Dq3PGpyzuefHmjepH-tSb4S_BP4faz4lT4heG_mur55Ly1mjlkWJJC7B2SNyPLP3shvulWKiNVNeqyad_Z9n9nuAu23uokba3lYjwv8CD5Qd_zAAc84P3TT0PQ9N8L6ZbabaWK29hapEsEMRVBj5v9WPur97gjqqnb3q7MwtI47yWKNrhmZoWKDbHxuIXPAAB24PAUk9NtaVKqitD0KcrR5pHhP7Sf7O3i79ofxl4av8ASdS0PRdN0SNY0nkaSO8jnMjb5NsYZWP7sONrISVOcV7JpOj_ANmeHLbS76eXVpLi2EV3NcxKkl2ArxzMQchtwG4jqVPDbcMNKK9m1GCOOGaOVF3L94uQyKo5JHXjgABvm5DCrSQ_Zfs8dlCrBHy8bgkKVLMwyTjksvJOD97c2Mjnnif59xWjC9-rMnwp4PtPAthHY6bYf2VYWoe5S3t4xFHE3zkHbwCT_dUY_iBBGasWdmuh3TXSo0nmBbi3TLMykn5Cx7tszg4429adcaNb65EjWroyKgVSxKKmG2gKSx29X-6CDuqYbbKT7RHFJLFFkRB7YMi_MCUVScHG9SGJxjfyRtFEazUeZs1jK6cYlS3fE8l0f4rja5hTCKrpk8sjE7htY7j3bGfvCYxC03W0cKxsjuyKsC-ZIyHKZOTg4bg_L_vD7pux3CzGO58ySOcEKnzblfO3dzu-bDY-7zjaw6YWFvO-18yRrJICV8kpGXfeSgUqMn7zdAB3O7dWUcVGXw_152NpNvRHHfHPQ_FeufDq-tfCV7ZaVrk0yCC4khMavEeJREzD92x-UghBwDs2tgr86eC_-Ca2qXWsyS-MvElrCjTfvV00NNLIxDly8jqqRncvuc7uDX13LHJYX8UZXd85jRpdo2InAG7_AGgCfoF6_eEF1LHNKkChtqASRhI2Z4SdrZCHaW6f3QvbaduaqnmFnyxMatOM6ictjn4Phn4Vm0DT7HUPD-j3i6DaR2lst7YJdTRgDgKXUyYI8tThgeORitrQRHYOqyNaXCRSLHsS32o4K4cruXcn93I2htqjmrmq2EN19okms1ZE2s-H2bzlj949TsY7g3RsYqSDVftMbLbfNI_l5cnzFWQkMGOABgkOOorCVaMVr9o6lKKg7FGSb7RbK32i3jmjPkyyMhI2bSpCgrv4YnOAwzu-ZetWNW05jcbhcLJIFIDu6svl4_76Hy54p0itGixNbNGoKxoWG4pg_IT1xIdp5yOOcjdmq_nrcrGtxPIJY5cM8cYZgNzYVmKEHaNpydufu87axqVHzSdNdF_W5dOtaPMgnWa1to7XyxJbXYXETAxtG2cbCPvbvlySOcbq-U_29Ndj-KPxP8C-BNP1D7VJcXEMV3JG2-JZZ5FhhDbcneB5hKEAgSKa-tr20lljijaSaG5SAfNtfdC2DsA4VVwcnOBj2-6KOq6DY-I9HFjeQpqWn7kIt72ETbHDeYA6FGHAJOScfLXRhsRGnPl-1FfmRWlz0u19S1pVismo7pFXyZQqwTRqZIo-c7CB8pRjxt6knH92iX94YxNt52wb1TDTY6bdqEDjy2xgrxxzSSCO1tljt2kjhaRmmIcGJACGC7gVVenDL9B8uaRpPKt5lVWhxJ5jeS-1tjMAR3zkd9yfQ1y05e0crS1-R0Ko9LBLYSahoUayXU00Kp5UkbsWaXgtgdieP7uD16BabZX0lkFjtnilh2FGaPy_lI3Pv6AOrqHUDIwe5G1g10Q35a2h2rJ9_wD5Ysz7XyVXGBxzlhk7uAOtWDLNb6ex87yjCotlZWKtKCfmDIVyvKoMrydvHNZ4ivJL95qvl_Xmae0utB3lWyX0n2q3UlwHj2RiVlG1R9wnA6Y3ADIVeF6EqF7KN55Ps73Jl4LSKjsz8sefLIboy_7P48KVxqSlr734f5Gqt0l-ZNIIry3kIkEKK4bHmKxVh2Hy_Nj7obuCT2pkunCWH7P58kaXh2gb1VbdiWGQnZQ2wA9ie23abmnJsTy2LSLDOSoY_wC_2HFRwQpGtvcbFZmDHaRlQfLU8CvY9td-p8jGblGxBb332lAkccxWeI74ZH2KuS3zDOT0C_NyBt79QCzuDtDMs0NnOFRlChlB6hBk4HrwNvXitDT7Nb1pY5GkMYePC7uBuABx9ct_30fWq9rbLJdWaH7s0s7sM9Tjf_6EoNc9Ws3UXb_gGsY291kZERumwZz526UW6NyNwzywUBcZVcbjnNKtnHcXbeWsaqwChYflAA-U4_ujn8VyONu0oZFluLW3EMMcbyxxkomG2lnGM_gPyrQ2COzZox5bMzqGTgqNzdPrg5_3m9a0hJ1FZEqTSaZQs45pIoWaGbzCP3bsFOcHoAMn8So_D7pr6haS25hlhiS42khVmmWQbT2Jz8wJ75_2edqsL-mItzcXSsPuzR5I6ty3X1-4Kh-xx6iZllUMY4gu7A3Plpupx7A_UUU8RGq02tdgcpX5kOtVVw8jRszJENvntuCeozjOPl4GP4vur0METm1ml8uPyfMLLEUGAzY27RgA9Sw5I-7Uulyf8fC7FCKBhRwMhhz9feoWdtUT940gEUbMoVj1jXC9fqaznKMVytdPzZcJuUHJk1zFLCs0Uf2qKBY12GM7eRtA28DcNrjAyct2NV_sMltYeSsgbdKyAFVVAQQcgH_O3PJ-YVbubmS3ge4jYrJCsuCON2yTaM_gx6Y9sDik1-FbDSrhI1H-j3O1Sw3N93PU-m0Y-lFCLqO8NFEUq8vd72_UbNFHfbZo3hXyQjqgcKgYENt2r0YEMc-u6okP2SPMc10sVwoBZcYKDapAX7pPPU80mkyNe3cu9jtQHAHQYGa0tQsI18z5SGLnlTt7j0xRWjZzl5I19s1B23M-ISOitIqfIH-eV_lkUncMqeMgBRz_AHeecUr2xW6EMc0MjeWoMrBpWcMf4tvLH-LnkMBirmqwLbKsi8tLb-Y275skiIHrz0dv8k5qQ2a6jdNDIz-XHKYgqnHyqgcf-PU_aWp83r-Qe0e4PKsY8sM0cKqViKqsgYfxL83D7htGSoOCo3DrVjUhNBuz-9uQDG0hzvRAGOGUqrHjod3HU8VHZqXeRmbd9naVE3KrYCwhh1HqxrQstDg8q3k_fNJMZWZ2lZj92UYAJwBj0FckKylDmS97-v62NY1JOyMc_wClxYum84Y_euY1U7frhs7en41JY6el1KXm-Y3GzzG809QeFzkk4HHQMA65yPmFy2lN1o8qN90QtORuPzMHxzzyMU2dvstnCkYVVZijcfeG4Jz9eSfck1lG9BKU-muhtUpyjdXM6xn8iBf3NxBMhP7osynfgkZK9c7uN3FW7-4aLToopP4nTy1iQbVUjuCQCc9yw_3u1V47uS41Jo2dlVpdny8cGQZp_iCJbO1YL83-9zn5zV043XPT3_z9Bc1pKQmnR3FqZGSOSZJNrwOCPMmcggDKsvG3PHP3utR3GqLcWCR7THaqxxIjqNquhUBcoV6E5yxNTQp9oEW5m2l4jtHQEbF_kailsY5dbZGyy4iQjPVXcBh-INKULv8AeamlOfMnLsM1z7QJQ1vHPdXru-WXaqpGMFRhs87WTkHHtRUlo7iJIfMk8r55Am7gEyOP5AUUoypTXNK9_kLmZ__Z");
            Bitmap b = BitmapFactory.decodeByteArray(decodedCaptcha, 0, decodedCaptcha.length);

            captchaImage.setImageBitmap(b);
            captchaImage.invalidate();

            // expectedCaptcha and the set flag change together, so isCaptchaMatch always compares
            // against the answer of the set just shown.
            expectedCaptcha = demoAnswerA;
            useDemoSetA = false;
        } else {
            key1Button.setText(demoKeysB[0]);
            key2Button.setText(demoKeysB[1]);
            key3Button.setText(demoKeysB[2]);
            key4Button.setText(demoKeysB[3]);
            key5Button.setText(demoKeysB[4]);
            key6Button.setText(demoKeysB[5]);
            key7Button.setText(demoKeysB[6]);
            key8Button.setText(demoKeysB[7]);
            key9Button.setText(demoKeysB[8]);

            byte[] decodedCaptcha = decodeBase64("_9j_4AAQSkZJRgABAgAAAQABAAD_2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL_2wBDAQkJCQwLDBgNDRgyIRwhMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjL_wAARCAA8AMYDASIAAhEBAxEB_8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL_8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4-Tl5ufo6erx8vP09fb3-Pn6_8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL_8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3-Pn6_9oADAMBAAIRAxEAPwD2-iiisxhRRRQAUUUUAFFFFABRRRQAUUUUAFFFFABRRRQAUUUUAFFFFABRRRQAUUUUAFFFFABRRRQBn67fS6Z4e1LUIVRpbW1lmQOCVLKhYZxjjIrgfh18RdX8X-IbjT9QtrGKKO1aYG3R1bcHRe7HjDGu18Xf8iXrv_YOuP8A0W1eOfBD_kdLz_sHP_6MjruoU4yoTk1qiW9Ue-UUUVwlBRRRQB5j8RfiLq_hDxDb6fp9tYyxSWqzE3COzbi7r2YcYUV32hX0up-HtN1CZUWW6tYpnCAhQzIGOM54ya8T-N__ACOln_2Dk_8ARklXNI-NP9laLYad_wAI_wCb9kt44PM-2bd21QucbDjOOlelLCudCDpx16kc1nqdF8RfiLq_hDxDb6fp9tYyxSWqzE3COzbi7r2YcYUV32hX0up-HtN1CZUWW6tYpnCAhQzIGOM54ya-bfHHi3_hMtah1H7D9j8u3WDy_N8zOGZs5wP73T2r6J8I_wDIl6F_2Drf_wBFrU4mgqdGF1Z9Qi7s2a5nx5ruo-GvC8uq6bFbyyQyIJFnVmXYx29iOcla6asnxRpv9r-FtUsAu5prZwg_28ZX9QK46bSmubYp7HN_Dbxxd-MrfUBfxW0VxaumBbqygqwPqTzlT-lZXxD-JepeFfEEWm6Zb2Uo8hZJTcIzEMSeBhh2AP41xfwZ1L7J41a0Zvlvbd0A_wBpfmH6BvzrQtLBfG_xb8QF8NDHDcRqT04TyVP65_CvRlQpwrycl7qVyLux6l4I8RSeKPCtrqc6RJcOXSVIgQqsGI4ySemD171wGpfFXXV8bTaHplppzwi9FpE0sbsxO4KSSHA657U34P62NO8O-Ibe5-UWGbsq3ptIb_0AfnXI_DCzfWPiNaTzfP5JkupD7gcH_vplojh4RnUclotvzHfY-kK8t8eePfFXg7WhClnpsthON1tM8MmSO6th8ZH9Qa9SrD8WeGrbxVoE-m3GFc_PBLjmOQdD_Q-xNcFCcIzXOrop7aEXhDxXa-KfDqakrJFLGNt1HnAicDnr27g-n415xqXxj1ifxFJY-HrCyuLdpRFbmWN2eU9M8MOp6cdK81a51bw5NqmkiZ7dpc213Gp4YKen_wBf0J7GvVPg74NWOAeJr1AZJMrZqf4R0Z_qeQPbPrXozw9KgpVJaroiLt6Hqun_AG3-z4DqJh-2FAZvIUhA3cLkk4_GrNFFeS9TQKKKKQBRRRQBjeLv-RL13_sHXH_otq8S-D2o2OmeLrubUL23tImsHQPcSrGpbzIzjJI5wD-Ve9avYf2rot_p3m-V9rt5IPM27tu5SuccZxnpXlH_AAof_qZP_JH_AO2V34WpSVKUKjtciSd7o9K_4S7w1_0MOk_-Bsf_AMVWtDNFcQRzQyJLFIodHRgyspGQQR1BFeP_APCh_wDqZP8AyR_-2V6vpFh_ZWi2Gneb5v2S3jg8zbt3bVC5xzjOOlYVoUYpezlcpX6lyiiiucZ4H8b_APkdLP8A7Byf-jJK9N8L-F_D1x4R0WabQtMllksIHd3tI2ZmMakkkjkk1Q8cfDT_AITLWodR_tf7H5dusHl_ZvMzhmbOdw_vdPauy0iw_srRbDTvN837JbxweZt27tqhc45xnHSu6rXi6EIxeq3JS1PBfjDp1jpni60h0-yt7SJrBHKW8SxqW8yQZwAOcAflXtvhH_kS9C_7B1v_AOi1rmvHHw0_4TLWodR_tf7H5dusHl_ZvMzhmbOdw_vdPauy0iw_srRbDTvN837JbxweZt27tqhc45xnHSlXrRnRhFPVbglqXKKKK4ij5gvnk8G_Ei4lhT_jxvmdF6ZjJyB-Kn9a9F-B9gxstX1aXLPPMsIY9flG5vz3D8q1PF_woj8U-IZdWTV_sbSoqvH9m8zJUYzneOwHbtXVeEfDcfhTw9DpST_aCjM7zbNm8k56ZOOMDr2r06-KpzoWT952uQou54R4pmm8LeMfFNhCCEv1aPHYJIyyfyyPxrrvgXp2ZNX1Rl6BLdD9fmb-S10njT4Xx-LtcXU01X7E3krG6fZvM3EE_NncOxA_Cug8GeFY_B-hHTUuftLNM0ry-Xs3E4HTJ7Ad6KuKhLD8qfvO1wUXc6GuT-IHi5PCXh55Y2U39xmO1Q_3u7Eei9frgd66yvOfFvwvu_FuuPqNz4i8pMBIYBZ7hEg7Z8wZ7kmuOgqfOnUdkU720PINF8J6z4osdU1S2VpRaqZHZslpnJyVHq2Mn8vWux-EHjL-z77_AIR6-lxa3LZtmY8Ryn-H6N_P617D4f0O08OaJbaXZj93CvzORzIx6sfcmuC1z4M22p65cajY6udPSZ_M8lbbeEbuQd4wM84xxXc8XTrc0Kmi6EcrWqPUKKradBc22nW8F5dC6uI0CvOI9nmEd9uTg_jVmvLZoFFFFIAooooAKKKKACiiigAooooAKKKKACiiigAooooAKKKKACiiigAooooAKKKKACiiigAooooA_9k=");
            Bitmap b = BitmapFactory.decodeByteArray(decodedCaptcha, 0, decodedCaptcha.length);

            captchaImage.setImageBitmap(b);
            captchaImage.invalidate();

            expectedCaptcha = demoAnswerB;
            useDemoSetA = true;
        }

        // Runs after either set, so selections made on the previous demo captcha do not carry
        // over.
        resetKeySelection();
    }

    /**
     * Outside PROTOTYPE it sends the selected answer to the server. In PROTOTYPE it checks
     * locally. A wrong answer goes through promptCaptchaRefresh, which then loads the other demo
     * set. A right answer goes to navigateNext with demo data.
     */
    private void submitCaptcha() {
        if (AppState.currentEnvironment != AppUtils.Environment.PROTOTYPE) {
            // requestType and validateRetries are set before the request, so a re-check-in reply
            // to this validation is counted from zero.
            requestType = AppUtils.RequestType.VALIDATE_CAPTCHA;
            validateRetries = 0;
            validateCaptcha();
        } else if (!isCaptchaMatch()) {
            promptCaptchaRefresh(true);
        } else {
            // Together these two steps leave AppState.maxAttempts at 4 before navigation.
            AppState.maxAttempts = 5;
            AppState.maxAttempts--;

            navigateNext();
        }
    }

    /**
     * Requests a new captcha. onCaptchaResult accepts the reply only if it matches
     * AppState.captchaUuid.
     */
    private void fetchCaptcha() {
        try {
            String captchaUrl = AppUtils.prependBaseUrl(getActivity(), "getCaptcha.php");
            if (AppState.currentEnvironment == AppUtils.Environment.DEV) {
                captchaUrl = AppUtils.prependBaseUrl(getActivity(), "getCaptcha.php");
            } else {
                captchaUrl = AppUtils.prependBaseUrl(getActivity(), "captcha/get");
            }

            // Prepare request body.
            long t = System.currentTimeMillis();
            // onCaptchaResult accepts only this UUID. A reply to an older fetch that arrives after
            // a newer fetch has started is therefore treated as a mismatch and shows MA9403.
            AppState.captchaUuid = "android_" + AppState.uuidTimestamp + "_" + Long.toString(t);
            AppUtils.logInfo("getCaptchaUUID", AppState.captchaUuid);

            // firstCaptchaRequestTime is set only while it is still 0, so it keeps the time of the first
            // captcha request.
            if (AppState.firstCaptchaRequestTime == 0L) {
                AppState.firstCaptchaRequestTime = t;
            }

            // Only the URL and body are passed to this task, so no session header is sent; the
            // session id comes back in this request's reply headers instead.
            String captchaBody = AppUtils.buildJsonTwoPairs("uuid", AppState.captchaUuid,
                    "tokenId", AppState.tokenId).toString();

            CaptchaTask getCaptchaTask = new CaptchaTask(getActivity(), this);
            getCaptchaTask.execute(captchaUrl, captchaBody);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
    }

    /**
     * Checks in again after the server returned a re-check-in code. The reply goes to
     * onCheckInResponse.
     */
    private void checkInAgain() {
        try {
            String checkInUrl = AppUtils.getServiceCheckInUrl(getActivity());

            // Prepare request body.
            AppState.uuidTimestamp = Long.toString(System.currentTimeMillis());
            AppState.checkInUuid = "android_" + AppState.uuidTimestamp + "_"
                    + Long.toString(System.currentTimeMillis());
            AppUtils.logInfo("ServiceCheckInAgainUUID", AppState.checkInUuid);

            // The body pairs the UUID with the service name under AppState.serviceIdKey. No token
            // or session id is sent, because onCheckInResponse takes a new token from this call's
            // reply.
            String checkInBody = AppUtils.buildJsonTwoPairs("uuid", AppState.checkInUuid,
                    AppState.serviceIdKey, AppState.appFpsimEnqName).toString();

            CheckInAgainTask serviceCheckInAgainTask = new CheckInAgainTask(getActivity(), this);
            serviceCheckInAgainTask.execute(checkInUrl, checkInBody);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("GetCaptcha", e.getMessage());
        }
    }

    /**
     * Called from onResume, from a successful captcha reply and from promptCaptchaRefresh.
     * Removing the pending Runnable first keeps at most one timeout queued, so each call restarts
     * the full period.
     */
    private void resetCaptchaTimer() {
        handler.removeCallbacks(timeoutRunnable);
        // captchaTimeout is in seconds. For example, 120 gives a delay of 120000 ms.
        handler.postDelayed(timeoutRunnable, AppState.captchaTimeout * 1000);
    }

    /**
     * Returns all nine keys to the unselected state: every flag false, every background grey, and
     * an empty answer. Each path that shows a captcha calls it, so flags and colours always agree
     * after a new captcha.
     */
    private void resetKeySelection() {
        key1Selected = false;
        key2Selected = false;
        key3Selected = false;
        key4Selected = false;
        key5Selected = false;
        key6Selected = false;
        key7Selected = false;
        key8Selected = false;
        key9Selected = false;

        key1Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
        key2Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
        key3Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
        key4Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
        key5Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
        key6Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
        key7Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
        key8Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
        key9Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));

        enteredCaptcha = "";
    }

    /**
     * Joins the labels of the selected keys in key order 1 to 9, not in the order they were
     * tapped, and returns an empty string when no key is selected. For example, with demo set A,
     * tapping keys 6, 2, 5 and 4 (X, C, T, N) gives CNTX.
     */
    private String getEnteredCaptcha() {
        String text = "";

        if (key1Selected || key2Selected || key3Selected || key4Selected
                || key5Selected || key6Selected || key7Selected || key8Selected || key9Selected) {

            if (key1Selected) {
                text = text + key1Button.getText();
            }

            if (key2Selected) {
                text = text + key2Button.getText();
            }

            if (key3Selected) {
                text = text + key3Button.getText();
            }

            if (key4Selected) {
                text = text + key4Button.getText();
            }

            if (key5Selected) {
                text = text + key5Button.getText();
            }

            if (key6Selected) {
                text = text + key6Button.getText();
            }

            if (key7Selected) {
                text = text + key7Button.getText();
            }

            if (key8Selected) {
                text = text + key8Button.getText();
            }

            if (key9Selected) {
                text = text + key9Button.getText();
            }
        }

        return text;
    }

    /**
     * Builds the next screen from demo data after a correct local answer in PROTOTYPE. FV
     * enquiries go straight to the FV result fragment, with the current time as both dates, and
     * return early. PAR enquiries fall through to the shared confirmation step at the end. An
     * enquiryMode other than 0 or 1 leaves the screen unchanged.
     */
    private void navigateNext() {
        android.support.v4.app.Fragment fragment = null;

        if (enquiryMode == 0) {
            if (qrEnquiryType.equalsIgnoreCase("PRFN")) {
                fillDemoParDataByQr(qrCode);
            } else {
                fillDemoFvDataByQr(qrCode);
                AppState.fvResultSource = AppUtils.PageType.PARCaptcha;
                // The QR branch shows the demo document number and nationality together with dob2,
                // whatever the arguments supplied for it.
                fragment = AppState.appManager.newFvResultFragment(demoFvTdNo, demoFvNat, dob2,
                        "", System.currentTimeMillis(), System.currentTimeMillis());
                replaceFragment(fragment);

                return;
            }
        } else if (enquiryMode == 1) {
            if (qrEnquiryType.equalsIgnoreCase("PRFN")) {
                fillDemoParData(passportNo1, nat1, slipNo1);
            } else {
                fillDemoFvData(passportNo2, nat2, dob2);
                AppState.fvResultSource = AppUtils.PageType.PARCaptcha;
                // The input branch shows the user's own passport number and nationality rather
                // than demo values.
                fragment = AppState.appManager.newFvResultFragment(passportNo2, nat2, dob2, "", System.currentTimeMillis(), System.currentTimeMillis());
                replaceFragment(fragment);

                return;
            }
        } else {
            return;
        }

        // Both PAR branches reach this point. The confirmation fragment gets 0 for both of its
        // date arguments.
        AppState.parConfirmationSource = AppUtils.PageType.PARCaptcha;
        fragment = AppState.appManager.newParConfirmationFragment(demoParTdNo, demoParNat, demoParSurname,
                demoParGivenName, demoParDob, demoParPlaceOfIssue, demoParExpiry, demoParSlipNo, 0L, 0L);

        replaceFragment(fragment);
    }

    /**
     * Posts the real enquiry once the server has accepted the captcha, choosing one of four
     * requests by enquiryMode and qrEnquiryType. Before each request it sets requestType and
     * zeroes that request's retry counter, so the retry limit applies to the request just started.
     */
    private void submitEnquiry() {
        if (enquiryMode == 0) {
            if (qrEnquiryType.equalsIgnoreCase("PRFN")) {
                requestType = AppUtils.RequestType.PAR_BY_QR;
                parQrRetries = 0;
                checkParByQr(qrCode);
            } else {
                requestType = AppUtils.RequestType.FV_BY_QR;
                fvQrRetries = 0;
                checkFvByQr(qrCode);
            }
        } else if (enquiryMode == 1) {
            if (qrEnquiryType.equalsIgnoreCase("PRFN")) {
                requestType = AppUtils.RequestType.PAR_BY_INPUT;
                parInputRetries = 0;
                checkParByInput(passportNo1, nat1, slipNo1);
            } else {
                requestType = AppUtils.RequestType.FV_BY_INPUT;
                fvInputRetries = 0;

                // Joins the parts with dashes: day 05, month 03 and year 1990 give 05-03-1990. No
                // padding or reformatting happens here.
                String dob = dobDay2 + "-" + dobMonth2 + "-" + dobYear2;

                checkFvByInput(passportNo2, nat2, dob);
            }
        }
    }

    /**
     * Local check, used only in PROTOTYPE. Both strings must be non-empty and of equal length.
     * Their characters are then sorted and compared ignoring case, so tap order cannot matter. For
     * example, expected CNXT and entered CNTX both sort to CNTX and match, while selecting only C,
     * N and T fails the length test.
     */
    private boolean isCaptchaMatch() {
        enteredCaptcha = getEnteredCaptcha();
        boolean matchResult = false;

        try {
            String standard = expectedCaptcha;
            String actual = enteredCaptcha;

            if (standard.length() != 0 && actual.length() != 0) {
                if (standard.length() == actual.length()) {
                    // Sorting compares the answers as collections of characters, counting repeats.
                    // CNXT against CCNX becomes CNTX against CCNX, which does not match.
                    matchResult = (sortCharacters(standard).equalsIgnoreCase(sortCharacters(actual)));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logError("Captcha", ex.getMessage());
        }

        return matchResult;
    }

    /**
     * Sends the selected keys to the server as the answer. onValidateResult then either starts the
     * enquiry, shows a captcha that came with the reply, or requests a new one.
     */
    private void validateCaptcha() {
        enteredCaptcha = getEnteredCaptcha();

        try {
            String validateUrl = AppUtils.prependBaseUrl(getActivity(), "validateCaptcha.php");

            if (AppState.currentEnvironment == AppUtils.Environment.DEV) {
                validateUrl = AppUtils.prependBaseUrl(getActivity(), "validateCaptcha.php");
            } else {
                validateUrl = AppUtils.prependBaseUrl(getActivity(), "captcha/validate");
            }

            // Prepare request body.
            AppState.validateCaptchaUuid = "android_" + Long.toString(System.currentTimeMillis());
            AppUtils.logInfo("validateCaptchaUUID", AppState.validateCaptchaUuid);

            JSONObject validateHeaders = new JSONObject();
            validateHeaders.put(AppState.sessionIdName, AppState.sessionId);

            // getNewCaptcha is sent as true, which is why onValidateResult looks for the next
            // captcha in the reply to a wrong answer.
            String validateBody = AppUtils.buildJsonWithFlag("uuid", AppState.validateCaptchaUuid,
                    "tokenId", AppState.tokenId, "answer", enteredCaptcha,
                    "getNewCaptcha", true).toString();

            CaptchaValidateTask validateCaptchaTask = new CaptchaValidateTask(getActivity(), this);
            validateCaptchaTask.execute(validateUrl, validateHeaders.toString(), validateBody);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
    }

    /**
     * Posts the FV check by manual entry. Its reply is matched against AppState.fvCheckUuid, which
     * checkFvByQr also sets, so only the reply to the most recent FV request can match.
     */
    private void checkFvByInput(String tdNo, String nat, String dob) {
        try {

            String checkUrl = AppUtils.prependBaseUrl(getActivity(), "validityCheckFVbyInput.php");

            if (AppState.currentEnvironment == AppUtils.Environment.DEV) {
                checkUrl = AppUtils.prependBaseUrl(getActivity(), "validityCheckFVbyInput.php");
            } else {
                checkUrl = AppUtils.prependBaseUrl(getActivity(), "services/validityCheckFVbyInput");
            }

            // Prepare request body.
            long t = System.currentTimeMillis();
            AppState.fvCheckUuid = "android_" + AppState.uuidTimestamp + "_" + Long.toString(t);
            AppUtils.logInfo("FVCheckByManualUUID", AppState.fvCheckUuid);

            JSONObject checkHeaders = new JSONObject();
            checkHeaders.put(AppState.sessionIdName, AppState.sessionId);

            // The nationality code is converted by getFvNationalityAbbr before being sent as
            // "natcd".
            String natCd = AppUtils.getFvNationalityAbbr(nat);

            // No other method in this class sets AppState.lastRequestTime; it records when the FV
            // input enquiry was built.
            AppState.lastRequestTime = System.currentTimeMillis();

            // tdno and dob are sent exactly as passed in; for input mode, dob has the dash-joined
            // form built by submitEnquiry.
            String checkBody = AppUtils.buildEnrolmentJson("uuid", AppState.fvCheckUuid,
                    "tokenId", AppState.tokenId,
                    "natcd", natCd,
                    "tdno", tdNo,
                    "dob", dob).toString();

            ValidityCheckInputTask fvCheckByInputTask = new ValidityCheckInputTask(getActivity(), this);
            fvCheckByInputTask.execute(checkUrl, checkHeaders.toString(), checkBody);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
    }

    /**
     * Fills the PAR demo fields with fixed texts and takes the nationality from the txtDemoNAT
     * string resource. navigateNext then shows these values on the confirmation screen.
     */
    private void fillDemoParData(String docNo, String nat, String slipId) {
        demoParTdNo = "TD12345678901234567890123";
        demoParNat = getResources().getString(R.string.txtDemoNAT);
        demoParSurname = "SURNAME";
        demoParGivenName = "G__ N__";
        demoParDob = "** *** 1990";
        demoParPlaceOfIssue = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";

        demoParExpiry = "20 Feb 2019";
        demoParSlipNo = "PIAA-0000001-16(0)";
    }

    /**
     * Builds the timeout dialog's settings, plus the Handler and Runnable that show it. The
     * Runnable captures the builder, so each timeout creates a fresh dialog from the same
     * settings.
     */
    private void prepareTimeoutDialog(String txt) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog is not cancelable, so the back key cannot close it. OK is the only way out,
        // and it always leaves this screen.
        builder.setCancelable(false);
        builder.setMessage(txt);
        builder.setPositiveButton(getResources().getString(R.string.txtBtnOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

                // If a token and a service URL are still set, the service is checked out and
                // onResult moves to the main menu. Otherwise, for example after onResult has
                // cleared the token, it goes to the main menu at once.
                if (AppUtils.isNotBlank(AppState.tokenId)
                        && AppUtils.isNotBlankCheck(AppState.serviceUrl)) {
                    checkOutService();
                } else {
                    AppState.selectedMenu = 0;
                    replaceFragment(AppState.appManager.newMainControlFragment());
                }
            }
        });

        // The timeout dialog is shown when the captcha timer expires.
        handler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = builder.create();
                alert.show();
                // getButton returns the button only after the dialog is shown, which is why the
                // colour is set after show().
                Button btn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setTextColor(Color.BLUE);
            }
        };
    }

    /**
     * Fills the FV demo fields with fixed values. demoFvTdNo and demoFvNat reach the FV result
     * screen through the QR branch of navigateNext.
     */
    private void fillDemoFvData(String tdNo, String nat, String dob) {
        demoFvTdNo = "TD12345678901234567890123";
        demoFvNat = getResources().getString(R.string.txtDemoNAT);
        demoFvStatusText = "Enrolled for e-Channel\nService good until 1 Feb 2018";
    }

    /**
     * Posts the PAR check for a scanned QR code. The reply is matched against
     * AppState.parCheckUuid, which checkParByInput also sets.
     */
    private void checkParByQr(String qrCode) {
        try {
            String checkUrl = AppUtils.prependBaseUrl(getActivity(), "validityCheckPARbyQR.php");

            if (AppState.currentEnvironment == AppUtils.Environment.DEV) {
                checkUrl = AppUtils.prependBaseUrl(getActivity(), "validityCheckPARbyQR.php");
            } else {
                checkUrl = AppUtils.prependBaseUrl(getActivity(), "services/validityCheckPARbyQR");
            }

            // Prepare request body.
            long t = System.currentTimeMillis();
            AppState.parCheckUuid = "android_" + AppState.uuidTimestamp + "_" + Long.toString(t);
            AppUtils.logInfo("PARCheckByQRUUID", AppState.parCheckUuid);

            JSONObject checkHeaders = new JSONObject();
            checkHeaders.put(AppState.sessionIdName, AppState.sessionId);

            String checkBody = AppUtils.buildJsonThreePairs("uuid", AppState.parCheckUuid,
                    "tokenId", AppState.tokenId,
                    "qrCode", qrCode).toString();

            QrValidityTask parCheckByQrTask = new QrValidityTask(getActivity(), this);
            parCheckByQrTask.execute(checkUrl, checkHeaders.toString(), checkBody);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
    }

    /**
     * Posts the FV check for a scanned QR code, sharing AppState.fvCheckUuid with checkFvByInput.
     */
    private void checkFvByQr(String qrCode) {
        try {
            String checkUrl = AppUtils.prependBaseUrl(getActivity(), "validityCheckFVbyQR.php");

            if (AppState.currentEnvironment == AppUtils.Environment.DEV) {
                checkUrl = AppUtils.prependBaseUrl(getActivity(), "validityCheckFVbyQR.php");
            } else {
                checkUrl = AppUtils.prependBaseUrl(getActivity(), "services/validityCheckFVbyQR");
            }

            // Prepare request body.
            long t = System.currentTimeMillis();
            AppState.fvCheckUuid = "android_" + AppState.uuidTimestamp + "_" + Long.toString(t);
            AppUtils.logInfo("FVCheckByQRUUID", AppState.fvCheckUuid);

            JSONObject checkHeaders = new JSONObject();
            checkHeaders.put(AppState.sessionIdName, AppState.sessionId);

            // This request builds its body with buildJsonThreeFields, while the PAR enquiry by QR
            // uses the identical buildJsonThreePairs.
            String checkBody = AppUtils.buildJsonThreeFields("uuid", AppState.fvCheckUuid,
                    "tokenId", AppState.tokenId,
                    "qrCode", qrCode).toString();

            ValidityCheckQrTask fvCheckByQrTask = new ValidityCheckQrTask(getActivity(), this);
            fvCheckByQrTask.execute(checkUrl, checkHeaders.toString(), checkBody);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
    }

    /**
     * Splits the string into one-character strings and sorts them in String natural order, which
     * is by UTF-16 code unit: digits come before capitals and capitals before small letters. It
     * then joins them again, so XTNC gives CNTX and 7A5 gives 57A. Any exception yields an empty
     * string.
     */
    private String sortCharacters(String value) {
        ArrayList<String> arr = new ArrayList<String>();

        try {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                arr.add(Character.toString(c));
            }

            Collections.sort(arr);

            value = "";

            for (int i = 0; i < arr.size(); i++) {
                value = value + arr.get(i);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logError("PAR", ex.getMessage());
            value = "";
        }

        return value;
    }

    /**
     * Sets the same fixed PAR demo values as fillDemoParData, for the QR path of navigateNext.
     */
    private void fillDemoParDataByQr(String qrCode) {
        demoParTdNo = "TD12345678901234567890123";
        demoParNat = getResources().getString(R.string.txtDemoNAT);
        demoParSurname = "SURNAME";
        demoParGivenName = "G__ N__";
        demoParDob = "** *** 1990";
        demoParPlaceOfIssue = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";

        demoParExpiry = "20 Feb 2019";
        demoParSlipNo = "PIAA-0000001-16(0)";
    }

    /**
     * Sets the same fixed FV demo values as fillDemoFvData, for the QR path of navigateNext.
     */
    private void fillDemoFvDataByQr(String qrCode) {
        demoFvTdNo = "TD12345678901234567890123";
        demoFvNat = getResources().getString(R.string.txtDemoNAT);
        demoFvStatusText = "Enrolled for e-Channel\nService good until 1 Feb 2018";
    }

    /**
     * Stops the timeout and shows errMsg. Confirming resets the selected menu to 0 and opens the
     * main control screen. The reply handlers other than onResult use it for their error paths,
     * and the submit button uses it when there is no network.
     */
    private void showErrorThenHome(String errMsg) {
        handler.removeCallbacks(timeoutRunnable);

        Runnable callback = new Runnable() {
            @Override
            public void run() {
                try {
                    AppState.selectedMenu = 0;
                    replaceFragment(AppState.appManager.newMainControlFragment());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppUtils.logError("ZBar", ex.getMessage());
                }
            }
        };

        AppUtils.showConfirmDialog(getActivity(), errMsg, callback);
    }

    /**
     * Stops the timeout and shows errMsg, then returns to the QR scan screen on confirmation. Only
     * the two QR reply handlers use it, for a no-match record, so the user can scan again.
     */
    private void showErrorThenMenu(String errMsg) {
        handler.removeCallbacks(timeoutRunnable);

        Runnable callback = new Runnable() {
            @Override
            public void run() {
                try {
                    replaceFragment(AppState.appManager.newQrScanFragment());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppUtils.logError("ZBar", ex.getMessage());
                }
            }
        };

        AppUtils.showConfirmDialog(getActivity(), errMsg, callback);
    }

    /**
     * Builds the screen in a fixed order: inflate the layout, bind views, create the progress
     * dialog and alert builder, attach listeners, prepare the timeout dialog, then request the
     * first captcha or load a demo one. Any exception is logged and the partly set-up view is
     * still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.par_captcha, container, false);

        try {
            bindViews();

            backButton = (ImageButton) rootView.findViewById(R.id.parCaptcha_btnBack);
            captchaImage = (ImageView) rootView.findViewById(R.id.par_Captcha_Image);
            btnRegenerate = (ImageButton) rootView.findViewById(R.id.PAR_Captcha_Btn_Regenerate);
            submitButton = (Button) rootView.findViewById(R.id.PAR_Captcha_Btn_Submit);
            key1Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_1);
            key2Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_2);
            key3Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_3);
            key4Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_4);
            key5Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_5);
            key6Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_6);
            key7Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_7);
            key8Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_8);
            key9Button = (Button) rootView.findViewById(R.id.PAR_Captcha_Key_9);

            // The title text view gets its PAR title from AppUtils.setParNewTitle.
            TextView txtTitleZone = (TextView) rootView.findViewById(R.id.pid_captcha_txtView_Title);
            AppUtils.setParNewTitle(getActivity(), txtTitleZone);

            // setCancelable(false) stops the back key and outside taps from closing the dialog;
            // only the Cancel button added below can close it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.txtDownloading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            alertBuilder = new AlertDialog.Builder(getActivity());

            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The timer stops before leaving, so the timeout dialog cannot appear over the
                    // next screen.
                    handler.removeCallbacks(timeoutRunnable);

                    // With resultCode -1 on a device without a camera, the back button only stops
                    // the timer and stays on this screen.
                    if (resultCode == -1) {
                        if (AppUtils.hasCamera(getActivity())) {
                            replaceFragment(AppState.appManager.newQrScanFragment());
                        }
                    } else {
                        handleBack();
                    }
                }
            });

            btnRegenerate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A showing progress dialog means a request is in flight, so taps are ignored
                    // rather than starting a second fetch with a newer UUID. The timer is not
                    // touched here; a successful reply restarts it.
                    if (AppState.currentEnvironment != AppUtils.Environment.PROTOTYPE) {
                        if (!progressDialog.isShowing()) {
                            requestType = AppUtils.RequestType.GET_CAPTCHA;
                            captchaRetries = 0;
                            fetchCaptcha();
                        }
                    } else {
                        loadDemoCaptcha();
                    }
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stopping the timer first means the timeout cannot fire while validation or
                    // the enquiry runs. Afterwards, the reply handlers either show a new captcha,
                    // which restarts the timer, or leave the screen.
                    handler.removeCallbacks(timeoutRunnable);

                    if (AppState.appManager.isNetworkAvailable()) {
                        submitCaptcha();
                    } else {
                        showErrorThenHome(getResources().getString(R.string.errMsgServerNA));
                    }
                }
            });

            // Key Pad

            key1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each key toggles between orange (selected) and light grey (not selected) and
                    // flips its flag; keys 2 to 9 below repeat this pattern. getEnteredCaptcha
                    // reads the flags, not the colours.
                    if (key1Selected) {
                        key1Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
                        key1Selected = false;
                    } else {
                        key1Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Orange));
                        key1Selected = true;
                    }
                }
            });

            key2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (key2Selected) {
                        key2Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
                        key2Selected = false;
                    } else {
                        key2Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Orange));
                        key2Selected = true;
                    }
                }
            });

            key3Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (key3Selected) {
                        key3Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
                        key3Selected = false;
                    } else {
                        key3Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Orange));
                        key3Selected = true;
                    }
                }
            });

            key4Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (key4Selected) {
                        key4Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
                        key4Selected = false;
                    } else {
                        key4Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Orange));
                        key4Selected = true;
                    }
                }
            });

            key5Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (key5Selected) {
                        key5Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
                        key5Selected = false;
                    } else {
                        key5Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Orange));
                        key5Selected = true;
                    }
                }
            });

            key6Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (key6Selected) {
                        key6Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
                        key6Selected = false;
                    } else {
                        key6Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Orange));
                        key6Selected = true;
                    }
                }
            });

            key7Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (key7Selected) {
                        key7Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
                        key7Selected = false;
                    } else {
                        key7Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Orange));
                        key7Selected = true;
                    }
                }
            });

            key8Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (key8Selected) {
                        key8Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
                        key8Selected = false;
                    } else {
                        key8Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Orange));
                        key8Selected = true;
                    }
                }
            });

            key9Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (key9Selected) {
                        key9Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LightGrey));
                        key9Selected = false;
                    } else {
                        key9Button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Orange));
                        key9Selected = true;
                    }
                }
            });

            // Cancel button of the progress dialog
            progressDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE,
                    getResources().getString(R.string.txtDownloadCancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing here stops the running task. Its reply still reaches a
                            // handler, which sees this flag and skips retries, dialogs and
                            // navigation, though it still dismisses the progress dialog.
                            downloadCancelled = true;
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });

            // Must come before the first request, because onCaptchaResult and onResume both call
            // resetCaptchaTimer, which uses the handler created here.
            prepareTimeoutDialog(getResources().getString(R.string.CAPTCHA_TIMEOUT_ALERT_PART));

            if (AppState.currentEnvironment != AppUtils.Environment.PROTOTYPE) {
                // The screen starts with a captcha fetch and a zero retry count.
                requestType = AppUtils.RequestType.GET_CAPTCHA;
                captchaRetries = 0;
                fetchCaptcha();
            } else {
                loadDemoCaptcha();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logError("LOG", ex.getMessage());
        }

        return rootView;
    }

    @Override
    public void onRequestStart() {
        // Each start callback clears any earlier cancel before showing the dialog, so a cancel
        // only ever applies to the request in flight.
        downloadCancelled = false;
        progressDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnFragmentInteractionListener makes attachment fail with
        // a RuntimeException.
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

        // Without arguments every enquiry field keeps its Java default: resultCode and enquiryMode
        // stay 0 and the strings stay null.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            // A missing RESULT_CODE reads as -1 and a missing mode as 0; missing strings read as
            // null.
            resultCode = bundle.getInt("RESULT_CODE", -1);
            enquiryMode = bundle.getInt("PAREnquiryScanOrInput");
            qrEnquiryType = bundle.getString("QR_CODE_ENQUIRY_TYPE");
            qrCode = bundle.getString("PAR_CAPTCHA_QR_CODE");
            nat1 = bundle.getString("PAR_CAPTCHA_NAT_1");
            passportNo1 = bundle.getString("PAR_CAPTCHA_PASSPORT_NO_1");
            slipNo1 = bundle.getString("PAR_CAPTCHA_SLIP_NO_1");
            rrn1 = bundle.getString("PAR_CAPTCHA_SLIP_NO_1_RRN1");
            rrn2 = bundle.getString("PAR_CAPTCHA_SLIP_NO_1_RRN2");
            rrn3 = bundle.getString("PAR_CAPTCHA_SLIP_NO_1_RRN3");
            rrn4 = bundle.getString("PAR_CAPTCHA_SLIP_NO_1_RRN4");
            nat2 = bundle.getString("PAR_CAPTCHA_NAT_2");
            passportNo2 = bundle.getString("PAR_CAPTCHA_PASSPORT_NO_2");
            dob2 = bundle.getString("PAR_CAPTCHA_DOB_2");
            dobDay2 = bundle.getString("PAR_CAPTCHA_DOB_2_DAY");
            dobMonth2 = bundle.getString("PAR_CAPTCHA_DOB_2_MTH");
            dobYear2 = bundle.getString("PAR_CAPTCHA_DOB_2_YR");
        }

        AppUtils.setupActivity(getActivity());
    }

    /**
     * Handles the checkout reply. Whatever the outcome, the finally block opens the main control
     * screen; error texts built here are only logged, never shown.
     */
    @Override
    public void onResult(JSONArray result) {
        String errMsg = null;

        try {
            // The reply object sits at index 1 of the array. A missing entry throws JSONException
            // and a non-object fails the cast; both are caught below.
            JSONObject checkoutData = (JSONObject) result.get(1);
            checkoutData.toString();

            // The label under AppState.errorCodeLabel must equal httpOkStatus. The UUID is checked
            // next and the service error code last; every reply handler below follows this order.
            if (checkoutData.has(AppState.errorCodeLabel)
                    && checkoutData.getString(AppState.errorCodeLabel).equalsIgnoreCase(AppState.httpOkStatus)) {
                String uuid = (String) checkoutData.get(AppState.uuidKey);

                if (uuid.equalsIgnoreCase(AppState.checkOutUuid)) {
                    String errorCode = (String) checkoutData.get(AppState.errorCodeKey);

                    if (errorCode.equalsIgnoreCase(AppState.errorE1000)
                            || errorCode.equalsIgnoreCase(AppState.errorE1003)) {
                        errMsg = AppUtils.joinWithParens(getActivity(),
                                AppUtils.getServerErrorByCode(getActivity(), errorCode), errorCode);
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1002)
                            || errorCode.equalsIgnoreCase(AppState.errorE9999)) {
                        String busyMsg = AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY);
                        errMsg = AppUtils.joinWithParens(getActivity(), busyMsg, errorCode);
                    } else {
                        // The token is cleared only when the reply says the service is checked
                        // out. After that, a later timeout dialog skips the checkout.
                        if (checkoutData.has(AppState.isCheckedOutKey)
                                && checkoutData.getBoolean(AppState.isCheckedOutKey)) {
                            AppState.tokenId = null;
                            AppUtils.logError("CaptchaTimeout", "The Service is checked out");
                        }

                        // Returning here still runs the finally block, so this path also ends on
                        // the main menu.
                        return;
                    }
                } else {
                    errMsg = AppUtils.getInputErrorMessage(getActivity(),
                            AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9409);
                }
            } else {
                errMsg = AppUtils.getInputErrorMessage(getActivity(),
                        AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9209);
            }

            AppUtils.logError("Checkout", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();

            errMsg = e.getMessage();
            AppUtils.logError("LOG", errMsg);
        } catch (Exception e) {
            e.printStackTrace();

            errMsg = e.getMessage();
            AppUtils.logError("LOG", errMsg);
        } finally {
            // Runs on every path, exceptions included, so a timeout always ends on the main menu.
            AppState.selectedMenu = 0;
            replaceFragment(AppState.appManager.newMainControlFragment());
        }
    }

    @Override
    public void onMessage(String... result) {
        // Each string callback shows result[0] with an OK button unless the request was cancelled.
        // An empty result array would throw ArrayIndexOutOfBoundsException.
        if (!downloadCancelled) {
            AppState.appManager.setupAlertBuilder(alertBuilder, "", result[0], null,
                    getResources().getString(R.string.txtMsgOK));
            alertBuilder.show();
        }
    }

    @Override
    public void onFvQrCheckStart() {
        // Same as onRequestStart: clears the cancel flag and shows the progress dialog.
        downloadCancelled = false;
        progressDialog.show();
    }

    /**
     * Handles the FV check by manual input, as its use of fvInputRetries shows. E1000, E1003 and
     * E1006 mean check in again. E1002, E9999 and E1004 give the busy message with the code. E1005
     * also adds the server's own error text. Any other code is read as a result.
     */
    @Override
    public void onData(JSONArray result) {
        String errMsg = null;

        try {
            JSONObject replyData = (JSONObject) result.get(1);
            replyData.toString();

            if (replyData.has(AppState.errorCodeLabel)
                    && replyData.getString(AppState.errorCodeLabel).equalsIgnoreCase(AppState.httpOkStatus)) {
                String uuid = (String) replyData.get(AppState.uuidKey);

                if (uuid.equalsIgnoreCase(AppState.fvCheckUuid)) {
                    String errorCode = (String) replyData.get(AppState.errorCodeKey);

                    if (errorCode.equalsIgnoreCase(AppState.errorE1000)
                            || errorCode.equalsIgnoreCase(AppState.errorE1003)
                            || errorCode.equalsIgnoreCase(AppState.errorE1006)) {
                        if (!downloadCancelled) {
                            fvInputRetries++;

                            // Worked example: with a maximum of 3, the first two re-check-in
                            // replies trigger checkInAgain. The third shows MA9701 and resets the
                            // counter to 0. submitEnquiry also resets the counter before each new
                            // enquiry.
                            if (fvInputRetries < AppState.maxFvInputRetries) {
                                checkInAgain();
                            } else {
                                fvInputRetries = 0;
                                errMsg = AppUtils.getInputErrorMessage(getActivity(),
                                        AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9701);
                                showErrorThenHome(errMsg);
                            }
                        }
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1002)
                            || errorCode.equalsIgnoreCase(AppState.errorE9999)
                            || errorCode.equalsIgnoreCase(AppState.errorE1004)) {
                        String busyMsg = AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY);
                        errMsg = AppUtils.joinWithParens(getActivity(), busyMsg, errorCode);
                        AppUtils.logError("FVByInput", errMsg);

                        if (!downloadCancelled) {
                            showErrorThenHome(errMsg);
                        }
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1005)) {
                        // The server's error text is used only if its key is present and not JSON
                        // null; otherwise an empty string goes into the message.
                        String serverMsg = replyData.has(AppState.parErrorCodeKey)
                                && replyData.get(AppState.parErrorCodeKey) != JSONObject.NULL
                                ? (String) replyData.get(AppState.parErrorCodeKey) : "";
                        errMsg = AppUtils.joinWithParensDash(getActivity(),
                                AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), errorCode, serverMsg);
                        AppUtils.logError("FVByInput", errMsg);

                        if (!downloadCancelled) {
                            showErrorThenHome(errMsg);
                        }
                    } else {
                        // Without the validity check object the handler shows nothing and only
                        // dismisses the progress dialog.
                        if (replyData.has(AppState.fvValidityCheckKey)) {
                            JSONObject fvValidityCheck = replyData.getJSONObject(AppState.fvValidityCheckKey);
                            // getLong throws when the enquiry date is missing; the catch logs it
                            // and the screen stays as it is.
                            long enquiryDate = fvValidityCheck.getLong(AppState.fvEnquiryDateKey);

                            // A JSON null expiry date means there is no matching record. The
                            // result screen then shows the no-match text with the user's own entry
                            // and 0 as the expiry date.
                            if (fvValidityCheck.get(AppState.fvExpiryDateKey) == JSONObject.NULL) {
                                String statusText = getResources().getString(R.string.FV_NO_MATCH_RECORD);

                                if (!downloadCancelled) {
                                    AppState.fvResultSource = AppUtils.PageType.PARCaptcha;

                                    // The date shown is rebuilt from the entered parts: the day
                                    // through mapZeroToDash and the month through monthAbbr,
                                    // joined with spaces and followed by the year.
                                    String day = AppUtils.mapZeroToDash(dobDay2);
                                    String month = AppUtils.monthAbbr(dobMonth2);
                                    String dob = day + " " + month + " " + dobYear2;

                                    android.support.v4.app.Fragment fragment = AppState.appManager.newFvResultFragment(passportNo2, nat2,
                                            dob, statusText, enquiryDate, 0L);
                                    replaceFragment(fragment);
                                }
                            } else {
                                // For a match, the document number, nationality and date of birth
                                // come from the reply, with the nationality code mapped to a name
                                // by getFvNationalityName.
                                long expiryDate = fvValidityCheck.getLong(AppState.fvExpiryDateKey);
                                String tdNo = (String) fvValidityCheck.get(AppState.tdNoKey);
                                String nat = AppUtils.getFvNationalityName((String) fvValidityCheck.get(AppState.natCodeKey));

                                String dob = (String) fvValidityCheck.get(AppState.dobKey);

                                if (!downloadCancelled) {
                                    AppState.fvResultSource = AppUtils.PageType.PARCaptcha;

                                    android.support.v4.app.Fragment fragment = AppState.appManager.newFvResultFragment(tdNo, nat, dob, "", enquiryDate, expiryDate);

                                    replaceFragment(fragment);
                                }
                            }
                        }
                    }
                } else {
                    // A UUID that differs from the latest FV request gives MA9408; a label other
                    // than OK gives MA9208 below.
                    errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY,
                            AppUtils.ErrorCode.MA9408);
                    AppUtils.logError("FVByInput", errMsg);

                    if (!downloadCancelled) {
                        showErrorThenHome(errMsg);
                    }
                }
            } else {
                errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY,
                        AppUtils.ErrorCode.MA9208);
                AppUtils.logError("FVByInput", errMsg);

                if (!downloadCancelled) {
                    showErrorThenHome(errMsg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            errMsg = e.getMessage();
            AppUtils.logError("LOG", errMsg);
        } catch (Exception e) {
            e.printStackTrace();

            errMsg = e.getMessage();
            AppUtils.logError("LOG", errMsg);
        } finally {
            // Runs on every path, including the one that has just started checkInAgain.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onWarning(String... result) {
        // Same as onMessage.
        if (!downloadCancelled) {
            AppState.appManager.setupAlertBuilder(alertBuilder, "", result[0], null,
                    getResources().getString(R.string.txtMsgOK));
            alertBuilder.show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Handles the FV check by QR code. It follows onData, but a no-match record returns to the QR
     * scan screen through showErrorThenMenu, and its error codes are MA9407 and MA9207.
     */
    @Override
    public void onReply(JSONArray result) {
        String errMsg = null;

        try {
            JSONObject replyData = (JSONObject) result.get(1);
            replyData.toString();

            if (replyData.has(AppState.errorCodeLabel)
                    && replyData.getString(AppState.errorCodeLabel).equalsIgnoreCase(AppState.httpOkStatus)) {
                String uuid = (String) replyData.get(AppState.uuidKey);

                if (uuid.equalsIgnoreCase(AppState.fvCheckUuid)) {
                    String errorCode = (String) replyData.get(AppState.errorCodeKey);

                    if (errorCode.equalsIgnoreCase(AppState.errorE1000)
                            || errorCode.equalsIgnoreCase(AppState.errorE1003)
                            || errorCode.equalsIgnoreCase(AppState.errorE1006)) {
                        if (!downloadCancelled) {
                            fvQrRetries++;

                            if (fvQrRetries < AppState.maxFvQrRetries) {
                                checkInAgain();
                            } else {
                                fvQrRetries = 0;
                                errMsg = AppUtils.getInputErrorMessage(getActivity(),
                                        AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9701);
                                showErrorThenHome(errMsg);
                            }
                        }
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1002)
                            || errorCode.equalsIgnoreCase(AppState.errorE9999)
                            || errorCode.equalsIgnoreCase(AppState.errorE1004)) {
                        String busyMsg = AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY);
                        errMsg = AppUtils.joinWithParens(getActivity(), busyMsg, errorCode);
                        AppUtils.logError("FVByQR", errMsg);

                        if (!downloadCancelled) {
                            showErrorThenHome(errMsg);
                        }
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1005)) {
                        String serverMsg = replyData.has(AppState.parErrorCodeKey)
                                && replyData.get(AppState.parErrorCodeKey) != JSONObject.NULL
                                ? (String) replyData.get(AppState.parErrorCodeKey) : "";
                        errMsg = AppUtils.joinWithParensDash(getActivity(),
                                AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), errorCode, serverMsg);
                        AppUtils.logError("FVByQR", errMsg);

                        if (!downloadCancelled) {
                            showErrorThenHome(errMsg);
                        }
                    } else {
                        if (replyData.has(AppState.fvValidityCheckKey)) {
                            JSONObject fvValidityCheck = replyData.getJSONObject(AppState.fvValidityCheckKey);
                            long enquiryDate = fvValidityCheck.getLong(AppState.fvEnquiryDateKey);

                            // QR mode has no typed fields to show back, so a no-match result is
                            // shown as a message instead of a result screen.
                            if (fvValidityCheck.get(AppState.fvExpiryDateKey) == JSONObject.NULL) {
                                String statusText = getResources().getString(R.string.FV_NO_MATCH_RECORD);

                                if (!downloadCancelled) {
                                    showErrorThenMenu(statusText);
                                }
                            } else {
                                long expiryDate = fvValidityCheck.getLong(AppState.fvExpiryDateKey);
                                String tdNo = (String) fvValidityCheck.get(AppState.tdNoKey);
                                String nat = AppUtils.getFvNationalityName((String) fvValidityCheck.get(AppState.natCodeKey));
                                String dob = (String) fvValidityCheck.get(AppState.dobKey);

                                if (!downloadCancelled) {
                                    AppState.fvResultSource = AppUtils.PageType.PARCaptcha;

                                    replaceFragment(AppState.appManager.newFvResultFragment(tdNo, nat, dob, "",
                                            enquiryDate, expiryDate));
                                }
                            }
                        }
                    }
                } else {
                    errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY,
                            AppUtils.ErrorCode.MA9407);
                    AppUtils.logError("FVByQR", errMsg);

                    if (!downloadCancelled) {
                        showErrorThenHome(errMsg);
                    }
                }
            } else {
                errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY,
                        AppUtils.ErrorCode.MA9207);
                AppUtils.logError("FVByQR", errMsg);

                if (!downloadCancelled) {
                    showErrorThenHome(errMsg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            errMsg = e.getMessage();
            AppUtils.logError("LOG", errMsg);
        } catch (Exception e) {
            e.printStackTrace();

            errMsg = e.getMessage();
            AppUtils.logError("LOG", errMsg);
        } finally {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onNotice(String... result) {
        // Same as onMessage.
        if (!downloadCancelled) {
            AppState.appManager.setupAlertBuilder(alertBuilder, "", result[0], null,
                    getResources().getString(R.string.txtMsgOK));
            alertBuilder.show();
        }
    }

    /**
     * Decodes with Base64.URL_SAFE, the alphabet that uses '-' and '_' in place of '+' and '/'.
     * Both the server images and the demo images go through it.
     */
    public byte[] decodeBase64(String base64Data) {
        return Base64.decode(base64Data, Base64.URL_SAFE);
    }

    @Override
    public void onParInputCheckStart() {
        // Same as onRequestStart.
        downloadCancelled = false;
        progressDialog.show();
    }

    /**
     * Handles the PAR check by manual input. A matched registrant opens the PAR confirmation
     * screen with the reply's data. A JSON null registrant opens the PAR result screen with the
     * user's entry, the no-match text and 0 as the expiry. Errors map as in onData, with MA9406
     * and MA9206.
     */
    @Override
    public void onPayload(JSONArray result) {
        String errMsg = null;

        try {
            JSONObject replyData = (JSONObject) result.get(1);
            replyData.toString();

            if (replyData.has(AppState.errorCodeLabel)
                    && replyData.getString(AppState.errorCodeLabel).equalsIgnoreCase(AppState.httpOkStatus)) {
                String uuid = (String) replyData.get(AppState.uuidKey);

                if (uuid.equalsIgnoreCase(AppState.parCheckUuid)) {
                    String errorCode = (String) replyData.get(AppState.errorCodeKey);

                    if (errorCode.equalsIgnoreCase(AppState.errorE1000)
                            || errorCode.equalsIgnoreCase(AppState.errorE1003)
                            || errorCode.equalsIgnoreCase(AppState.errorE1006)) {
                        if (!downloadCancelled) {
                            parInputRetries++;

                            if (parInputRetries < AppState.maxParInputRetries) {
                                checkInAgain();
                            } else {
                                parInputRetries = 0;
                                errMsg = AppUtils.getInputErrorMessage(getActivity(),
                                        AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9701);
                                showErrorThenHome(errMsg);
                            }
                        }
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1002)
                            || errorCode.equalsIgnoreCase(AppState.errorE9999)
                            || errorCode.equalsIgnoreCase(AppState.errorE1004)) {
                        String busyMsg = AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY);
                        errMsg = AppUtils.joinWithParens(getActivity(), busyMsg, errorCode);
                        AppUtils.logError("PARByInput", errMsg);

                        if (!downloadCancelled) {
                            showErrorThenHome(errMsg);
                        }
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1005)) {
                        String serverMsg = replyData.has(AppState.parErrorCodeKey)
                                && replyData.get(AppState.parErrorCodeKey) != JSONObject.NULL
                                ? (String) replyData.get(AppState.parErrorCodeKey) : "";
                        errMsg = AppUtils.joinWithParensDash(getActivity(),
                                AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), errorCode, serverMsg);
                        AppUtils.logError("PARByInput", errMsg);

                        if (!downloadCancelled) {
                            showErrorThenHome(errMsg);
                        }
                    } else {
                        // The fields start empty, so a validity check without a registrant object
                        // passes empty strings on to the confirmation screen.
                        String tdNo = "";
                        String nat = "";
                        String surname = "";
                        String givenName = "";
                        String dob = "";
                        String placeOfIssue = "";
                        String tdExpDate = "";

                        if (replyData.has(AppState.parValidityCheckKey)) {
                            JSONObject parValidityCheck = replyData.getJSONObject(AppState.parValidityCheckKey);
                            long enquiryDate = parValidityCheck.getLong(AppState.enquiryDateKey);

                            // get throws if the registrant key is missing, so this line also
                            // requires the key to be present.
                            if (parValidityCheck.get(AppState.registrantKey) == JSONObject.NULL) {
                                String statusText = getResources().getString(R.string.PAR_NO_MATCH_RECORD);

                                if (!downloadCancelled) {
                                    AppState.parResultSource = AppUtils.PageType.PARCaptcha;

                                    android.support.v4.app.Fragment fragment = AppState.appManager.newParResultFragment(passportNo1, nat1,
                                            slipNo1, statusText, enquiryDate, 0L);

                                    replaceFragment(fragment);
                                }
                            } else {
                                // The registration expiry and the rrn come from the validity check
                                // object itself, not from the registrant.
                                long regExpDate = parValidityCheck.getLong(AppState.registrationExpiryKey);
                                String rrn = (String) parValidityCheck.get(AppState.rrnKey);

                                if (parValidityCheck.has(AppState.registrantKey)) {
                                    JSONObject registrant = parValidityCheck.getJSONObject(AppState.registrantKey);

                                    surname = (String) registrant.get(AppState.surnameKey);
                                    givenName = (String) registrant.get(AppState.givenNameKey);
                                    nat = AppUtils.getNationalityName((String) registrant.get(AppState.nationalityKey));
                                    dob = (String) registrant.get(AppState.dobKey);
                                    // A JSON null document number falls back to the number the
                                    // user entered.
                                    tdNo = (registrant.get(AppState.tdNoKey) != JSONObject.NULL) ?
                                            (String) registrant.get(AppState.tdNoKey) : passportNo1;

                                    // Keeps the first of the three place-of-issue fields that is
                                    // present and not null. If none is, placeOfIssue stays "".
                                    if (registrant.has(AppState.tdPlaceOfIssueKey) && registrant.get(AppState.tdPlaceOfIssueKey) != JSONObject.NULL) {
                                        placeOfIssue = (String) registrant.get(AppState.tdPlaceOfIssueKey);
                                    } else if (registrant.has(AppState.tdPlaceOfIssueOtherKey) && registrant.get(AppState.tdPlaceOfIssueOtherKey) != JSONObject.NULL) {
                                        placeOfIssue = (String) registrant.get(AppState.tdPlaceOfIssueOtherKey);
                                    } else if (registrant.has(AppState.tdPlaceOfIssueOtherOutsideKey) && registrant.get(AppState.tdPlaceOfIssueOtherOutsideKey) != JSONObject.NULL) {
                                        placeOfIssue = (String) registrant.get(AppState.tdPlaceOfIssueOtherOutsideKey);
                                    }

                                    tdExpDate = (String) registrant.get(AppState.tdExpiryKey);
                                }

                                if (!downloadCancelled) {
                                    AppState.parConfirmationSource = AppUtils.PageType.PARCaptcha;

                                    android.support.v4.app.Fragment fragment = AppState.appManager.newParConfirmationFragment(tdNo, nat, surname, givenName,
                                            dob, placeOfIssue, tdExpDate, rrn, enquiryDate, regExpDate);

                                    replaceFragment(fragment);
                                }
                            }
                        }
                    }
                } else {
                    errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY,
                            AppUtils.ErrorCode.MA9406);
                    AppUtils.logError("PARByInput", errMsg);

                    if (!downloadCancelled) {
                        showErrorThenHome(errMsg);
                    }
                }
            } else {
                errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY,
                        AppUtils.ErrorCode.MA9206);
                AppUtils.logError("PARByInput", errMsg);

                if (!downloadCancelled) {
                    showErrorThenHome(errMsg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            errMsg = e.getMessage();
            AppUtils.logError("LOG", errMsg);
        } catch (Exception e) {
            e.printStackTrace();

            errMsg = e.getMessage();
            AppUtils.logError("LOG", errMsg);
        } finally {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onFailure(String... result) {
        // Same as onMessage.
        if (!downloadCancelled) {
            AppState.appManager.setupAlertBuilder(alertBuilder, "", result[0], null,
                    getResources().getString(R.string.txtMsgOK));
            alertBuilder.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the timer here keeps the timeout dialog from appearing while the screen is not
        // visible; onResume starts it again.
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Handles the PAR check by QR code. It mirrors onPayload with three differences: a no-match
     * record returns to QR scanning, the error codes are MA9405 and MA9205, and the document
     * number has no fallback.
     */
    @Override
    public void onSuccess(JSONArray result) {
        String errMsg = null;

        try {
            JSONObject replyData = (JSONObject) result.get(1);
            replyData.toString();

            if (replyData.has(AppState.errorCodeLabel)
                    && replyData.getString(AppState.errorCodeLabel).equalsIgnoreCase(AppState.httpOkStatus)) {
                String uuid = (String) replyData.get(AppState.uuidKey);

                if (uuid.equalsIgnoreCase(AppState.parCheckUuid)) {
                    String errorCode = (String) replyData.get(AppState.errorCodeKey);

                    if (errorCode.equalsIgnoreCase(AppState.errorE1000)
                            || errorCode.equalsIgnoreCase(AppState.errorE1003)
                            || errorCode.equalsIgnoreCase(AppState.errorE1006)) {
                        if (!downloadCancelled) {
                            parQrRetries++;

                            if (parQrRetries < AppState.maxParQrRetries) {
                                checkInAgain();
                            } else {
                                parQrRetries = 0;
                                errMsg = AppUtils.getInputErrorMessage(getActivity(),
                                        AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9701);
                                showErrorThenHome(errMsg);
                            }
                        }
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1002)
                            || errorCode.equalsIgnoreCase(AppState.errorE9999)
                            || errorCode.equalsIgnoreCase(AppState.errorE1004)) {
                        String busyMsg = AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY);
                        errMsg = AppUtils.joinWithParens(getActivity(), busyMsg, errorCode);
                        AppUtils.logError("PARByQR", errMsg);

                        if (!downloadCancelled) {
                            showErrorThenHome(errMsg);
                        }
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1005)) {
                        String serverMsg = replyData.has(AppState.parErrorCodeKey)
                                && replyData.get(AppState.parErrorCodeKey) != JSONObject.NULL
                                ? (String) replyData.get(AppState.parErrorCodeKey) : "";
                        errMsg = AppUtils.joinWithParensDash(getActivity(),
                                AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), errorCode, serverMsg);
                        AppUtils.logError("PARByQR", errMsg);

                        if (!downloadCancelled) {
                            showErrorThenHome(errMsg);
                        }
                    } else {
                        String tdNo = "";
                        String nat = "";
                        String surname = "";
                        String givenName = "";
                        String dob = "";
                        String placeOfIssue = "";
                        String tdExpDate = "";

                        if (replyData.has(AppState.parValidityCheckKey)) {
                            JSONObject parValidityCheck = replyData.getJSONObject(AppState.parValidityCheckKey);
                            long enquiryDate = parValidityCheck.getLong(AppState.enquiryDateKey);

                            if (parValidityCheck.get(AppState.registrantKey) == JSONObject.NULL) {
                                String statusText = getResources().getString(R.string.PAR_NO_MATCH_RECORD);

                                if (!downloadCancelled) {
                                    showErrorThenMenu(statusText);
                                }
                            } else {
                                long regExpDate = parValidityCheck.getLong(AppState.registrationExpiryKey);
                                String rrn = (String) parValidityCheck.get(AppState.rrnKey);

                                if (parValidityCheck.has(AppState.registrantKey)) {
                                    JSONObject registrant = parValidityCheck.getJSONObject(AppState.registrantKey);

                                    surname = (String) registrant.get(AppState.surnameKey);
                                    givenName = (String) registrant.get(AppState.givenNameKey);
                                    nat = AppUtils.getNationalityName((String) registrant.get(AppState.nationalityKey));
                                    dob = (String) registrant.get(AppState.dobKey);
                                    // A JSON null here makes the String cast throw
                                    // ClassCastException. The generic catch logs it and no screen
                                    // is opened.
                                    tdNo = (String) registrant.get(AppState.tdNoKey);

                                    // The place of issue is chosen in the same priority order as
                                    // in onPayload.
                                    if (registrant.has(AppState.tdPlaceOfIssueKey) && registrant.get(AppState.tdPlaceOfIssueKey) != JSONObject.NULL) {
                                        placeOfIssue = (String) registrant.get(AppState.tdPlaceOfIssueKey);
                                    } else if (registrant.has(AppState.tdPlaceOfIssueOtherKey) && registrant.get(AppState.tdPlaceOfIssueOtherKey) != JSONObject.NULL) {
                                        placeOfIssue = (String) registrant.get(AppState.tdPlaceOfIssueOtherKey);
                                    } else if (registrant.has(AppState.tdPlaceOfIssueOtherOutsideKey) && registrant.get(AppState.tdPlaceOfIssueOtherOutsideKey) != JSONObject.NULL) {
                                        placeOfIssue = (String) registrant.get(AppState.tdPlaceOfIssueOtherOutsideKey);
                                    }

                                    tdExpDate = (String) registrant.get(AppState.tdExpiryKey);
                                }

                                if (!downloadCancelled) {
                                    AppState.parConfirmationSource = AppUtils.PageType.PARCaptcha;

                                    replaceFragment(AppState.appManager.newParConfirmationFragment(tdNo, nat, surname,
                                            givenName, dob, placeOfIssue, tdExpDate, rrn, enquiryDate, regExpDate));
                                }
                            }
                        }
                    }
                } else {
                    errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY,
                            AppUtils.ErrorCode.MA9405);
                    AppUtils.logError("PARByQR", errMsg);

                    if (!downloadCancelled) {
                        showErrorThenHome(errMsg);
                    }
                }
            } else {
                errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY,
                        AppUtils.ErrorCode.MA9205);
                AppUtils.logError("PARByQR", errMsg);

                if (!downloadCancelled) {
                    showErrorThenHome(errMsg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            errMsg = e.getMessage();
            AppUtils.logError("LOG", errMsg);
        } catch (Exception e) {
            e.printStackTrace();

            errMsg = e.getMessage();
            AppUtils.logError("LOG", errMsg);
        } finally {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onError(String... result) {
        // Same as onMessage.
        if (!downloadCancelled) {
            AppState.appManager.setupAlertBuilder(alertBuilder, "", result[0], null,
                    getResources().getString(R.string.txtMsgOK));
            alertBuilder.show();
        }
    }

    @Override
    public void onCaptchaLoadStart() {
        // Same as onRequestStart.
        downloadCancelled = false;
        progressDialog.show();
    }

    /**
     * Handles the captcha fetch. E1000 and E1003 trigger a check-in again, and E1002 and E9999
     * give the busy message. Any other code is treated as a captcha: the image, characters and
     * bitmap are stored in AppState, the session id is taken from the response headers, and the
     * captcha is shown and the timer started.
     */
    @Override
    public void onCaptchaResult(JSONArray result) {
        String errMsg = null;

        try {
            JSONObject replyData = (JSONObject) result.get(1);
            replyData.toString();

            if (replyData.has(AppState.errorCodeLabel)
                    && replyData.getString(AppState.errorCodeLabel).equalsIgnoreCase(AppState.httpOkStatus)) {
                String uuid = (String) replyData.get(AppState.uuidKey);

                if (uuid.equalsIgnoreCase(AppState.captchaUuid)) {
                    String errorCode = (String) replyData.get(AppState.errorCodeKey);

                    // Only two re-check-in codes are recognised here. The enquiry handlers also
                    // accept errorE1006; here that code falls to the success branch.
                    if (errorCode.equalsIgnoreCase(AppState.errorE1000)
                            || errorCode.equalsIgnoreCase(AppState.errorE1003)) {
                        if (!downloadCancelled) {
                            captchaRetries++;

                            if (captchaRetries < AppState.maxCaptchaRetries) {
                                checkInAgain();
                            } else {
                                captchaRetries = 0;
                                errMsg = AppUtils.getInputErrorMessage(getActivity(),
                                        AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9701);
                                showErrorThenHome(errMsg);
                            }
                        }
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1002)
                            || errorCode.equalsIgnoreCase(AppState.errorE9999)) {
                        String busyMsg = AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY);
                        errMsg = AppUtils.joinWithParens(getActivity(), busyMsg, errorCode);
                        AppUtils.logError("GetCaptcha", errMsg);

                        if (!downloadCancelled) {
                            showErrorThenHome(errMsg);
                        }
                    } else {
                        if (!downloadCancelled) {
                            JSONObject captchaInfo = replyData.getJSONObject(AppState.captchaInfoKey);
                            AppState.captchaBase64Image = (String) captchaInfo.get(AppState.base64ImageKey);
                            // The reply must carry a ready Bitmap object under captchaBitmapKey,
                            // not JSON text. That bitmap is what gets displayed; the base64 copy
                            // is kept for later redisplay.
                            AppState.captchaBitmap = (Bitmap) replyData.get(AppState.captchaBitmapKey);
                            AppState.captchaText = (String) captchaInfo.get(AppState.charactersKey);

                            // The response headers arrive as a JSON string, which is parsed again
                            // here.
                            String headers = (String) replyData.get(AppState.responseHeaderJson);
                            JSONObject responseHeaders = new JSONObject(headers);

                            if (AppState.currentEnvironment == AppUtils.Environment.DEV) {
                                // In DEV the session id header is read by name. Elsewhere the id
                                // comes from the Set-Cookie header; if that header is absent, the
                                // previous session id stays.
                                AppState.sessionId = (String) responseHeaders.get(AppState.sessionIdName);
                            } else if (responseHeaders.has(AppState.setCookieHeader)) {
                                String cookie = (String) responseHeaders.get(AppState.setCookieHeader);

                                // Extract the session id from the Set-Cookie header.
                                if (cookie.contains("JSESSIONID")) {
                                    // Example: for JSESSIONID=abc123; Path=/, start is 0 and end
                                    // is 17, and substring(11, 17) is abc123. Without a ';' after
                                    // the id, end is -1 and substring throws; the generic catch
                                    // logs it and the captcha is not shown.
                                    int start = cookie.indexOf("JSESSIONID=");
                                    int end = cookie.indexOf(";", start);

                                    AppState.sessionId = cookie.substring(start + "JSESSIONID=".length(), end);
                                }
                            }

                            showCaptchaBitmap(AppState.captchaText, AppState.captchaBitmap);
                            // The timer starts only once a captcha is on screen, so a slow fetch
                            // does not eat into the answer time.
                            resetCaptchaTimer();
                        }
                    }
                } else {
                    errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY,
                            AppUtils.ErrorCode.MA9403);
                    AppUtils.logError("GetCaptcha", errMsg);

                    if (!downloadCancelled) {
                        showErrorThenHome(errMsg);
                    }
                }
            } else {
                errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY,
                        AppUtils.ErrorCode.MA9203);
                AppUtils.logError("GetCaptchaMA9203", errMsg);

                if (!downloadCancelled) {
                    showErrorThenHome(errMsg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            errMsg = e.getMessage();
            AppUtils.logError("LOG", errMsg);
        } catch (Exception e) {
            e.printStackTrace();

            errMsg = e.getMessage();
            AppUtils.logError("LOG", errMsg);
        } finally {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onShowAlert(String... result) {
        // Same as onMessage.
        if (!downloadCancelled) {
            AppState.appManager.setupAlertBuilder(alertBuilder, "", result[0], null,
                    getResources().getString(R.string.txtMsgOK));
            alertBuilder.show();
        }
    }

    @Override
    public void showCheckInLoading() {
        // Same as onRequestStart.
        downloadCancelled = false;
        progressDialog.show();
    }

    /**
     * Handles the reply to checkInAgain. E1001 carries a service status: suspend shows an urgent,
     * scheduled or generic message, and busy shows the busy text. E1002 and E9999 also show the
     * busy text. Any other code with a normal status installs the new token and service URL and
     * fetches a new captcha. Each message path ends on the main menu through showErrorThenHome
     * unless the request was cancelled.
     */
    @Override
    public void onCheckInResponse(JSONArray result) {
        String errMsg = null;

        try {
            JSONObject checkInData = (JSONObject) result.get(1);
            checkInData.toString();

            if (checkInData.has(AppState.errorCodeLabel)
                    && checkInData.getString(AppState.errorCodeLabel).equalsIgnoreCase(AppState.httpOkStatus)) {
                String uuid = (String) checkInData.get(AppState.uuidKey);

                if (uuid.equalsIgnoreCase(AppState.checkInUuid)) {
                    String errorCode = (String) checkInData.get(AppState.errorCodeKey);

                    if (errorCode.equalsIgnoreCase(AppState.errorE1001)) {
                        // Under E1001, a status that is neither suspend nor busy shows nothing;
                        // only the progress dialog is dismissed.
                        String status = (String) checkInData.get(AppState.serviceStatusKey);

                        if (status.equalsIgnoreCase(AppState.suspendStatus)) {
                            JSONObject maintenanceInfo = checkInData.getJSONObject(AppState.maintenanceInfoKey);
                            String type = (String) maintenanceInfo.get(AppState.typeKey);

                            if (type.equalsIgnoreCase(AppState.urgentStatus)) {
                                AppUtils.logInfo("GetCaptcha", getResources().getString(R.string.SERVICE_STATUS_SUSPEND_URGENT));

                                if (!downloadCancelled) {
                                    errMsg = getResources().getString(R.string.SERVICE_STATUS_SUSPEND_URGENT);
                                    showErrorThenHome(errMsg);
                                }
                            } else if (type.equalsIgnoreCase(AppState.scheduledStatus)) {
                                ((Long) maintenanceInfo.get(AppState.startDateTimeKey)).longValue();
                                long endDateTime = (Long) maintenanceInfo.get(AppState.endDateTimeKey);
                                String message = (String) maintenanceInfo.get(AppState.messageKey);
                                // For a scheduled suspension, the message is built from the end
                                // time and the two scheduled texts, formatted for
                                // AppState.languageCode.
                                errMsg = AppUtils.formatSuspendTime(getActivity(), AppState.languageCode,
                                        endDateTime, getResources().getString(R.string.SERVICE_STATUS_SUSPEND_SCHEDULED_1),
                                        getResources().getString(R.string.SERVICE_STATUS_SUSPEND_SCHEDULED_2));
                                AppUtils.logInfo("GetCaptcha", errMsg);

                                if (!downloadCancelled) {
                                    showErrorThenHome(errMsg);
                                }
                            } else {
                                errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY,
                                        AppUtils.ErrorCode.MA9999);
                                AppUtils.logError("ManualInput", errMsg);

                                if (!downloadCancelled) {
                                    showErrorThenHome(errMsg);
                                }
                            }
                        } else if (status.equalsIgnoreCase(AppState.busyStatus)) {
                            errMsg = AppUtils.getServerErrorMessageWithDetail(getActivity(), AppUtils.ServerError.SYSTEM_BUSY,
                                    AppState.errorE1001);
                            AppUtils.logError("GetCaptcha", errMsg);

                            if (!downloadCancelled) {
                                showErrorThenHome(errMsg);
                            }
                        }
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1002)
                            || errorCode.equalsIgnoreCase(AppState.errorE9999)) {
                        String busyMsg = AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY);
                        errMsg = AppUtils.joinWithParens(getActivity(), busyMsg, errorCode);
                        AppUtils.logError("GetCaptcha", errMsg);

                        if (!downloadCancelled) {
                            showErrorThenHome(errMsg);
                        }
                    } else {
                        String status = (String) checkInData.get(AppState.serviceStatusKey);

                        if (status.equalsIgnoreCase(AppState.normalStatus)) {
                            // The new token and service URL replace the old ones for every later
                            // request.
                            AppState.tokenId = (String) checkInData.get(AppState.tokenIdKey);
                            AppState.serviceUrl = (String) checkInData.get(AppState.urlHeadKey);
                            // The session id is cleared together with the new token. The next
                            // captcha reply sets it again from its response headers in
                            // onCaptchaResult.
                            AppState.sessionId = "";

                            // In the UAT environment, one host name in the service URL is replaced
                            // by a fixed other host.
                            if (AppState.currentEnvironment == AppUtils.Environment.UAT) {
                                AppState.serviceUrl = AppState.serviceUrl.replace("uat-host.example", "10.26.201.117");
                            }

                            AppUtils.logInfo("GetCaptcha", "The service is checked in again");

                            if (!downloadCancelled) {
                                // The interrupted request is not repeated. A new captcha is
                                // fetched, and the user must solve and submit it again, which then
                                // runs validation and the enquiry with the new token. The retry
                                // counters are not reset here, so repeated re-check-ins keep
                                // counting toward their limits.
                                if (requestType == AppUtils.RequestType.GET_CAPTCHA
                                        || requestType == AppUtils.RequestType.VALIDATE_CAPTCHA
                                        || requestType == AppUtils.RequestType.PAR_BY_QR
                                        || requestType == AppUtils.RequestType.FV_BY_QR
                                        || requestType == AppUtils.RequestType.PAR_BY_INPUT
                                        || requestType == AppUtils.RequestType.FV_BY_INPUT) {
                                    fetchCaptcha();
                                }
                            }
                        }
                    }
                } else {
                    errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY,
                            AppUtils.ErrorCode.MA9402);
                    AppUtils.logError("GetCaptcha", errMsg);

                    if (!downloadCancelled) {
                        showErrorThenHome(errMsg);
                    }
                }
            } else {
                errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY,
                        AppUtils.ErrorCode.MA9202);
                AppUtils.logError("GetCaptcha", errMsg);

                if (!downloadCancelled) {
                    showErrorThenHome(errMsg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            errMsg = e.getMessage();
            AppUtils.logError("LOG", errMsg);
        } catch (Exception e) {
            e.printStackTrace();

            errMsg = e.getMessage();
            AppUtils.logError("LOG", errMsg);
        } finally {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onProgress(String... result) {
        // Same as onMessage.
        if (!downloadCancelled) {
            AppState.appManager.setupAlertBuilder(alertBuilder, "", result[0], null,
                    getResources().getString(R.string.txtMsgOK));
            alertBuilder.show();
        }
    }

    @Override
    public void onBeginTask() {
        // Same as onRequestStart.
        downloadCancelled = false;
        progressDialog.show();
    }

    /**
     * Handles the captcha validation. E1000 and E1003 check in again, and E1002 and E9999 give the
     * busy message. Any other code carries a correct flag: a correct answer starts the enquiry,
     * and a wrong one refreshes the captcha through promptCaptchaRefresh.
     */
    @Override
    public void onValidateResult(JSONArray result) {
        String errMsg = null;

        try {
            JSONObject replyData = (JSONObject) result.get(1);
            replyData.toString();

            if (replyData.has(AppState.errorCodeLabel)
                    && replyData.getString(AppState.errorCodeLabel).equalsIgnoreCase(AppState.httpOkStatus)) {
                String uuid = (String) replyData.get(AppState.uuidKey);

                if (uuid.equalsIgnoreCase(AppState.validateCaptchaUuid)) {
                    String errorCode = (String) replyData.get(AppState.errorCodeKey);

                    if (errorCode.equalsIgnoreCase(AppState.errorE1000)
                            || errorCode.equalsIgnoreCase(AppState.errorE1003)) {
                        if (!downloadCancelled) {
                            validateRetries++;

                            if (validateRetries < AppState.maxValidateCaptchaRetries) {
                                checkInAgain();
                            } else {
                                validateRetries = 0;
                                errMsg = AppUtils.getInputErrorMessage(getActivity(),
                                        AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9701);
                                showErrorThenHome(errMsg);
                            }
                        }
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1002)
                            || errorCode.equalsIgnoreCase(AppState.errorE9999)) {
                        String busyMsg = AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY);
                        errMsg = AppUtils.joinWithParens(getActivity(), busyMsg, errorCode);
                        AppUtils.logError("ValidateCaptcha", errMsg);

                        if (!downloadCancelled) {
                            showErrorThenHome(errMsg);
                        }
                    } else {
                        // A missing or non-boolean correct field throws; the catch logs it and no
                        // enquiry starts.
                        AppState.isCaptchaCorrect = (Boolean) replyData.get(AppState.correctKey);

                        String headers = (String) replyData.get(AppState.responseHeaderJson);
                        new JSONObject(headers);

                        if (!AppState.isCaptchaCorrect) {
                            JSONObject captchaInfo = replyData.getJSONObject(AppState.captchaInfoKey);

                            AppState.captchaBase64Image = (String) captchaInfo.get(AppState.base64ImageKey);
                            AppState.captchaText = (String) captchaInfo.get(AppState.charactersKey);

                            // A new captcha came with the reply; otherwise request one.
                            if (AppState.captchaBase64Image.length() > 0
                                    && AppState.captchaText.trim().length() >= 9) {
                                // Example: a reply with image data and nine characters such as
                                // ABCDEFGHJ is redisplayed at once, while eight characters or an
                                // empty image lead to a fresh fetch.
                                if (!downloadCancelled) {
                                    promptCaptchaRefresh(false);
                                }
                            } else {
                                if (!downloadCancelled) {
                                    promptCaptchaRefresh(true);
                                }
                            }
                        } else {
                            if (!downloadCancelled) {
                                // A correct answer is the only route to the actual enquiry.
                                // submitEnquiry chooses PAR or FV, by QR or by input, from the
                                // arguments read in onCreate(Bundle).
                                submitEnquiry();
                            }
                        }
                    }
                } else {
                    errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY,
                            AppUtils.ErrorCode.MA9404);
                    AppUtils.logError("ValidateCaptcha", errMsg);

                    if (!downloadCancelled) {
                        showErrorThenHome(errMsg);
                    }
                }
            } else {
                errMsg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY,
                        AppUtils.ErrorCode.MA9204);
                AppUtils.logError("ValidateCaptcha", errMsg);

                if (!downloadCancelled) {
                    showErrorThenHome(errMsg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            errMsg = e.getMessage();
            AppUtils.logError("LOG", errMsg);
        } catch (Exception e) {
            e.printStackTrace();

            errMsg = e.getMessage();
            AppUtils.logError("LOG", errMsg);
        } finally {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onParQrCheckStart() {
        // Same as onRequestStart.
        downloadCancelled = false;
        progressDialog.show();
    }

    /**
     * Counts a visit, restarts the timeout, takes over the back key, and rebuilds the screen when
     * the app language no longer matches the device language.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Send an asynchronous request
            if (AppState.appManager.isNetworkAvailable()) {
                // The hit count request is sent only when a network is available. Its failure is
                // only logged and does not affect the captcha.
                String urlRequest = getResources().getString(R.string.OT_PAR_CAPTCHA_HIT_COUNT_URL);
                HitCountTask hitCount = new HitCountTask(getContext());
                hitCount.execute(urlRequest);
            }

            AppUtils.logInfo("HITCOUNT", "CAPTCHA_HIT_COUNT");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onStop removed the timer, so coming back to the screen starts a full new timeout period.
        resetCaptchaTimer();

        // The root view must be focusable and focused to receive the back key through its key
        // listener.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP handles each press once. Returning true consumes the
                // event, so the activity does not also go back.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    handler.removeCallbacks(timeoutRunnable);

                    if (resultCode == -1) {
                        if (AppUtils.hasCamera(getActivity())) {
                            replaceFragment(AppState.appManager.newQrScanFragment());
                        }
                    } else {
                        handleBack();
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });

        // A language mismatch replaces this fragment with the one newParCaptchaFragment builds
        // from the same arguments, so no entered data is lost.
        if (!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())) {
            android.support.v4.app.Fragment fragment = AppState.appManager.newParCaptchaFragment(resultCode, enquiryMode,
                    qrEnquiryType, qrCode, nat1, passportNo1, slipNo1,
                    rrn1, rrn2, rrn3, rrn4, nat2, passportNo2, dob2,
                    dobDay2, dobMonth2, dobYear2);

            replaceFragment(fragment);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses the progress dialog without setting downloadCancelled, so a reply that arrives
        // later is still handled normally.
        progressDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the background that bindViews set on the shared AppState.currentView.
        AppState.currentView.setBackgroundDrawable(null);
        // Both calls only request garbage collection; the runtime may ignore them.
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Has no methods. onAttach uses it only to require that the host activity implements it.
     */
    public interface OnFragmentInteractionListener {
    }
}
