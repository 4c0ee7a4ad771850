/*
 * Shows the outcome of a PAR enquiry: passport number, nationality, slip number, a localized
 * enquiry time, and a result line that switches to an expired message once the enquiry day is past
 * the expiry day. onCreate copies the enquiry values from the fragment arguments. onCreateView
 * builds the views through setupViews, wires the back and restart buttons and starts a session
 * timeout. onResume posts that timeout again, records a hit count and installs the hardware back
 * handler. Every navigation path removes the pending timeoutTask from the shared handler before
 * replacing the fragment. In the PROTOTYPE environment, a fixed parsed expiry date and the current
 * clock are used instead of the received dates.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * <pre>
 *     PARResult Fragment
 * </pre>
 */

public class ParResultFragment extends BaseFragment {

    /**
     * Set by onStop and read by onResume. A fragment that was stopped and then resumed leaves for
     * the QR scan screen.
     */
    boolean paused = false;
    View rootView;
    ImageButton backButton;
    Button restartButton;
    TextView natText, slipNumberText, enquiryDateText, resultText;
    /**
     * Filled from the fragment arguments in onCreate. Any of them is null when its key is absent.
     * result is the server's text, which formatResult shows when no expiry date was received.
     */
    String passportNo, nationality, slipNumber, result;
    Drawable backIcon;

    private OnFragmentInteractionListener listener;

    private Handler handler;
    private Runnable timeoutTask;

    /**
     * Times in milliseconds since the epoch, read with Bundle.getLong. A missing key leaves 0, and
     * a zero expiryDate makes formatResult show result instead of a date.
     */
    long enquiryDate, expiryDate;

    /**
     * Builds the result label followed by the expiry date in the display language, then may
     * replace it. A zero expiry gives the server's result text, and an enquiry day after the
     * expiry day gives the expired string. lCurrTimeStamp matters only in PROTOTYPE. If anything
     * throws, the method returns whatever text held at that point: empty, or the label with its
     * date.
     */
    private String formatResult(long lCurrTimeStamp) {
        String text = "";
        // expiry date formats per display language
        SimpleDateFormat sdfExpiryDate_TC = new SimpleDateFormat("yyyy年M月d日", Locale.TRADITIONAL_CHINESE);
        SimpleDateFormat sdfExpiryDate_SC = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA);
        SimpleDateFormat sdfExpiryDate_ENG = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        SimpleDateFormat sdfTimestamp_ENG = new SimpleDateFormat("yyyyMMdd", Locale.US);

        try {
            // The fixed date is parsed in every environment, but only the PROTOTYPE branch below
            // uses it.
            Date expiryDateserver = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse("20-02-2019");
            long lExpiryDate = 0;
            long lEnquiryDate = 0;
            if (AppState.currentEnvironment == AppUtils.Environment.PROTOTYPE) {
                // prototype builds compare against a fixed expiry date
                lExpiryDate = expiryDateserver.getTime();
                lEnquiryDate = lCurrTimeStamp;
            } else {
                lExpiryDate = expiryDate;
                lEnquiryDate = enquiryDate;
            }

            // Language setting 1 selects the Traditional Chinese date pattern and 2 selects
            // Simplified Chinese. Any other value falls to the English pattern.
            if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1) {
                text = getResources().getString(R.string.lblParResult) + sdfExpiryDate_TC.format(lExpiryDate);
            } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                text = getResources().getString(R.string.lblParResult) + sdfExpiryDate_SC.format(lExpiryDate);
            } else {
                text = getResources().getString(R.string.lblParResult) + sdfExpiryDate_ENG.format(lExpiryDate);
            }

            // Both values become eight-digit yyyyMMdd strings, so string order equals calendar-day
            // order and time of day is ignored. An enquiry on the expiry day itself compares equal
            // and is not treated as expired. An enquiry one day later compares greater and is.
            String strTimestamp = sdfTimestamp_ENG.format(lEnquiryDate);
            String strExpiryDate = sdfTimestamp_ENG.format(lExpiryDate);
            // The zero check overrides the label and date built above, so a missing expiry date
            // always shows the server's result string.
            if (lExpiryDate == 0) {
                text = result;
            } else if (strTimestamp.compareTo(strExpiryDate) > 0) {
                text = getResources().getString(R.string.PAR_REGISTRATION_EXPIRED);
            }
            return text;

        } catch (ParseException e) {
            e.printStackTrace();
            Log.e("formatResult", "Exception", e);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("formatResult", "Exception", e);
        }

        return text;
    }


    /**
     * Schedules a one-shot task that shows the timeout alert title and switches to the restart
     * fragment. It stores handler and timeoutTask, which every navigation path and onStop() later
     * cancel through removeCallbacks.
     */
    private void startTimeout() {

        handler = new Handler();
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                try {
                    AppState.timeoutAlertPending = true;
                    AppState.timeoutAlertMessage = getResources().getString(R.string.PARResult_TIMEOUT_ALERT);
                    replaceFragment(AppState.appManager.newQrScanFragment());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        handler.postDelayed(timeoutTask, AppState.sessionTimeout * 1000);
    }

    /**
     * Returns the enquiry date and time framed by the lblEnquiryDateTime_1 and _2 strings. The
     * pattern is chosen by language and by hour of day. Chinese text places both labels before the
     * date. English text places the date between them and appends "midnight " or "noon " for those
     * hours.
     */
    private String formatEnquiryDate(long lCurrTimeStamp) {
        String text = "";
        long lEnquiryDate = 0;
        // enquiry date formats per display language and time of day
        SimpleDateFormat sdfEnquiryDate_TC_MM = new SimpleDateFormat("yyyy年M月d日 (EEEE) 上午h:mm", Locale.CHINA);
        SimpleDateFormat sdfEnquiryDate_TC_NOON = new SimpleDateFormat("yyyy年M月d日 (EEEE) 中午h:mm", Locale.CHINA);
        SimpleDateFormat sdfEnquiryDate_TC_AFTERNOON = new SimpleDateFormat("yyyy年M月d日 (EEEE) 下午h:mm", Locale.CHINA);
        SimpleDateFormat sdfEnquiryDate_TC_MIDNIGHT = new SimpleDateFormat("yyyy年M月d日 (EEEE) 午夜h:mm", Locale.CHINA);
        SimpleDateFormat sdfEnquiryDate_SC_MM = new SimpleDateFormat("yyyy年M月d日 (EEEE) 上午h:mm", Locale.CHINA);
        SimpleDateFormat sdfEnquiryDate_SC_NOON = new SimpleDateFormat("yyyy年M月d日 (EEEE) 中午h:mm", Locale.CHINA);
        SimpleDateFormat sdfEnquiryDate_SC_AFTERNOON = new SimpleDateFormat("yyyy年M月d日 (EEEE) 下午h:mm", Locale.CHINA);
        SimpleDateFormat sdfEnquiryDate_SC_MIDNIGHT = new SimpleDateFormat("yyyy年M月d日 (EEEE) 午夜h:mm", Locale.CHINA);
        SimpleDateFormat sdfEnquiryDate_ENG_MM = new SimpleDateFormat("dd MMM yyyy (EEE) h:mm a ", Locale.US);
        SimpleDateFormat sdfEnquiryDate_ENG_NOON = new SimpleDateFormat("dd MMM yyyy (EEE) h:mm ", Locale.US);
        SimpleDateFormat sdfEnquiryDate_ENG_MIDNIGHT = new SimpleDateFormat("dd MMM yyyy (EEE) h:mm ", Locale.US);
        // Outside PROTOTYPE the enquiryDate received in the arguments is formatted, not the device
        // clock.
        if (AppState.currentEnvironment == AppUtils.Environment.PROTOTYPE) {
            lEnquiryDate = lCurrTimeStamp;
        } else {
            lEnquiryDate = enquiryDate;
        }
        // Fallback text, kept if the calendar lookup or language check below throws.
        text = getResources().getString(R.string.lblEnquiryDateTime_1) + sdfEnquiryDate_ENG_MM.format(lEnquiryDate) + getResources().getString(R.string.lblEnquiryDateTime_2);
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lEnquiryDate);
            // HOUR_OF_DAY runs 0 to 23 in the device's default time zone. The pattern letter h
            // prints 1 to 12, so hour 0 appears as 12 with the midnight word.
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            Log.d("formatEnquiryDate", "lEnquiryDate: " + lEnquiryDate);
            Log.d("formatEnquiryDate", "hours: " + hours);
            if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1) {
                // Hour 0 gets the midnight pattern and 12 the noon pattern. Hours 1 to 11 get the
                // morning pattern and 13 to 23 the afternoon pattern. For example, 13:05 has hours
                // 13 and prints as 1:05 with the afternoon word.
                if (hours == 0)
                    text = getResources().getString(R.string.lblEnquiryDateTime_1) + getResources().getString(R.string.lblEnquiryDateTime_2) + sdfEnquiryDate_TC_MIDNIGHT.format(lEnquiryDate);
                else if (hours == 12)
                    text = getResources().getString(R.string.lblEnquiryDateTime_1) + getResources().getString(R.string.lblEnquiryDateTime_2) + sdfEnquiryDate_TC_NOON.format(lEnquiryDate);
                else if (hours <= 12 && hours > 0)
                    text = getResources().getString(R.string.lblEnquiryDateTime_1) + getResources().getString(R.string.lblEnquiryDateTime_2) + sdfEnquiryDate_TC_MM.format(lEnquiryDate);
                else
                    text = getResources().getString(R.string.lblEnquiryDateTime_1) + getResources().getString(R.string.lblEnquiryDateTime_2) + sdfEnquiryDate_TC_AFTERNOON.format(lEnquiryDate);
            } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                if (hours == 0)
                    text = getResources().getString(R.string.lblEnquiryDateTime_1) + getResources().getString(R.string.lblEnquiryDateTime_2) + sdfEnquiryDate_SC_MIDNIGHT.format(lEnquiryDate);
                else if (hours == 12)
                    text = getResources().getString(R.string.lblEnquiryDateTime_1) + getResources().getString(R.string.lblEnquiryDateTime_2) + sdfEnquiryDate_SC_NOON.format(lEnquiryDate);
                else if (hours <= 12 && hours > 0)
                    text = getResources().getString(R.string.lblEnquiryDateTime_1) + getResources().getString(R.string.lblEnquiryDateTime_2) + sdfEnquiryDate_SC_MM.format(lEnquiryDate);
                else
                    text = getResources().getString(R.string.lblEnquiryDateTime_1) + getResources().getString(R.string.lblEnquiryDateTime_2) + sdfEnquiryDate_SC_AFTERNOON.format(lEnquiryDate);
            } else {
                // English uses the plain h:mm pattern with a spelled-out word at hours 0 and 12.
                // Every other hour uses the AM/PM marker from the a pattern.
                if (hours == 0)
                    text = getResources().getString(R.string.lblEnquiryDateTime_1) + sdfEnquiryDate_ENG_MIDNIGHT.format(lEnquiryDate) + "midnight " + getResources().getString(R.string.lblEnquiryDateTime_2);
                else if (hours == 12)
                    text = getResources().getString(R.string.lblEnquiryDateTime_1) + sdfEnquiryDate_ENG_NOON.format(lEnquiryDate) + "noon " + getResources().getString(R.string.lblEnquiryDateTime_2);
                else
                    text = getResources().getString(R.string.lblEnquiryDateTime_1) + sdfEnquiryDate_ENG_MM.format(lEnquiryDate) + getResources().getString(R.string.lblEnquiryDateTime_2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("formatEnquiryDate", "Exception", e);
        }

        return text;
    }

    /**
     * Must run after rootView has been inflated. It also stores the root view in
     * AppState.currentView, whose background onDestroy clears.
     */
    private void setupViews() {
        getActivity().setTitle(getString(R.string.activity_title));

        AppState.currentView = rootView.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        backButton = (ImageButton) rootView.findViewById(R.id.parResult_btnBack);
        restartButton = (Button) rootView.findViewById(R.id.PAR_Result_Btn_ReStart);
        natText = (TextView) rootView.findViewById(R.id.id_txtViewParRegNAT);
        slipNumberText = (TextView) rootView.findViewById(R.id.id_txtViewParRegSlipNumber);
        resultText = (TextView) rootView.findViewById(R.id.id_txtViewParRegResult);
        enquiryDateText = (TextView) rootView.findViewById(R.id.id_txtViewEnquiryDateTime);

        backIcon = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backIcon);
        TextView passNoText = (TextView) rootView.findViewById(R.id.id_txtViewParResultPassNo);
        // This local result shadows the field, so the field keeps the server text that
        // formatResult falls back to.
        String result = getResources().getString(R.string.lblEnquiryPassNo) + passportNo;

        if (AppState.currentEnvironment == AppUtils.Environment.PROTOTYPE)
            result = getResources().getString(R.string.lblEnquiryPassNo) + passportNo;

        passNoText.setText(result);
        natText.setText(nationality);
        slipNumberText.setText(slipNumber);

        try {
            // One timestamp feeds both formatters, so in PROTOTYPE the enquiry time shown and the
            // expiry comparison use the same instant.
            long lCurrTimeStamp = System.currentTimeMillis() ;
            Log.d("formatDisplay", "lCurrTimeStamp: " + lCurrTimeStamp);

            result = formatResult(lCurrTimeStamp);
            String strEnquiryDate = formatEnquiryDate(lCurrTimeStamp);

            enquiryDateText.setText(strEnquiryDate);
            resultText.setText(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.par_result, container, false);

        try {
            setupViews();

            backButton = (ImageButton) rootView.findViewById(R.id.parResult_btnBack);
            restartButton = (Button) rootView.findViewById(R.id.PAR_Result_Btn_ReStart);
            natText = (TextView) rootView.findViewById(R.id.id_txtViewParRegNAT);
            slipNumberText = (TextView) rootView.findViewById(R.id.id_txtViewParRegSlipNumber);
            resultText = (TextView) rootView.findViewById(R.id.id_txtViewParRegResult);
            enquiryDateText = (TextView) rootView.findViewById(R.id.id_txtViewEnquiryDateTime);

            TextView textView = (TextView) rootView.findViewById(R.id.parReult_txtView_Title);
            AppUtils.setParNewTitle(getActivity(), textView);

            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removing the pending task first keeps the timeout from firing and navigating
                    // again after this screen has been replaced.
                    handler.removeCallbacks(timeoutTask);

                    if (AppState.currentEnvironment == AppUtils.Environment.PROTOTYPE) {
                        handleBack();
                    } else {
                        // enquiryInputMode 1 returns to the previous screen. Every other mode starts
                        // over.
                        if (AppState.enquiryInputMode == 1) {
                            replaceFragment(AppState.appManager.newManualInputFragment());
                        } else {
                            replaceFragment(AppState.appManager.newQrScanFragment());
                        }
                    }
                }
            });

            restartButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Navigation happens only when hasCamera is true, and only then is the timeout
                    // cancelled.
                    if (AppUtils.hasCamera(getActivity())) {
                        handler.removeCallbacks(timeoutTask);
                        replaceFragment(AppState.appManager.newQrScanFragment());
                    }
                }
            });

            AppUtils.setupActivity(getActivity());

            // Creates the handler and timeoutTask that the button listeners, onStop and onResume
            // all use.
            startTimeout();

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener. Attaching to any other
        // context throws.
        if (context instanceof ParResultFragment.OnFragmentInteractionListener) {
            listener = (ParResultFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paused = false;
        // Without arguments every field keeps its default: null strings and zero dates.
        if (getArguments() != null) {
            Bundle b = getArguments();
            passportNo = b.getString("PAR_RESULT_PASSPORT_NO");
            nationality = b.getString("PAR_RESULT_NAT");
            slipNumber = b.getString("PAR_RESULT_SLIP_NO");
            result = b.getString("PAR_RESULT_RESULT");
            enquiryDate = b.getLong("PAR_RESULT_ENQUIRY_DATE");
            expiryDate = b.getLong("PAR_RESULT_EXPIRY_DATE");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the timeout while hidden. paused makes the next onResume() send the user to the restart
        // fragment.
        handler.removeCallbacks(timeoutTask);
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        String url;
        try {
            // The hit count request is sent only when a network is available, but the log line
            // below is written either way.
            if (AppState.appManager.isNetworkAvailable()) {
                url = getResources().getString(R.string.OT_PAR_PARRESULT_HIT_COUNT_URL);
                new HitCountTask(getContext()).execute(url);
            }
            AppUtils.logInfo("HITCOUNT", "PARRESULT_HIT_COUNT");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // paused is true only after an onStop. Returning to this screen from the background sends
        // the user to the QR scan screen.
        if (paused == true) {
            replaceFragment(AppState.appManager.newQrScanFragment());
        }

        handler.postDelayed(timeoutTask, AppState.sessionTimeout * 1000);

        // The view must be focusable and hold focus for its key listener to receive the hardware
        // back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP handles one back press once. Returning true consumes
                // the event, so the activity does not also handle it.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        handler.removeCallbacks(timeoutTask);

                        if (AppState.currentEnvironment == AppUtils.Environment.PROTOTYPE) {
                            handleBack();
                        } else {
                            if (AppState.enquiryInputMode == 1) {
                                replaceFragment(AppState.appManager.newManualInputFragment());
                            } else {
                                replaceFragment(AppState.appManager.newQrScanFragment());
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        // rebuild the fragment when the display language has changed
        if (!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())) {
            // The same values are passed to the new instance, so it shows the same enquiry,
            // re-rendered in the new language.
            replaceFragment(AppState.appManager.newParResultFragment(
                    passportNo,
                    nationality,
                    slipNumber,
                    result,
                    enquiryDate,
                    expiryDate
            ));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the background that setupViews placed on the shared AppState.currentView.
        AppState.currentView.setBackgroundDrawable(null);
        System.gc();
        Runtime.getRuntime().gc();
    }

    public interface OnFragmentInteractionListener {
    }

}
