/*
 * Shows the result of a registration enquiry. onCreate reads the passport number, nationality,
 * date of birth, result text and enquiry and expiry timestamps from the arguments. onCreateView
 * then builds the page through setupViews, which calls the three format helpers; in the PROTOTYPE
 * environment those helpers use fixed literals and the device clock instead of the arguments. A
 * Handler posts a timeout Runnable that sends the user to the scan page with an alert, and back,
 * onPause and a restart on a device with a camera remove it first. Back and restart replace this
 * fragment, and so does resuming after a pause or after a language change.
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

public class FvResultFragment extends BaseFragment {

    View rootView;
    private OnFragmentInteractionListener mListener;
    /**
     * Set by onPause; onResume checks it and leaves for the scan page instead of showing this
     * result again.
     */
    boolean paused = false;
    private Handler handler;
    private Runnable timeoutRunnable;
    TextView natView, dobView, resultView, enquiryDateTimeView;
    /**
     * Epoch milliseconds from the arguments; 0 when the key was absent, which formatResult takes
     * as having no expiry.
     */
    long enquiryDate, expiryDate;
    String passportNo, nationality, dob, result;

    ImageButton backButton;
    Button restartButton;
    Drawable backgroundDrawable;

    /**
     * Builds the result line as the result label plus the expiry date, or the expired message when
     * the enquiry day is after the expiry day. Language setting 1 formats with
     * Locale.TRADITIONAL_CHINESE, 2 with Locale.CHINA, and anything else as US English. Outside
     * PROTOTYPE the passed timestamp is replaced by enquiryDate and the expiry by expiryDate.
     */
    private String formatResult(long lCurrTimeStamp) {
        SimpleDateFormat formatterDateTWTime = new SimpleDateFormat("yyyy年M月d日", Locale.TRADITIONAL_CHINESE);
        SimpleDateFormat formatterDateCNTime = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA);
        SimpleDateFormat formatterDate = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        // Day-precision key: yyyyMMdd is fixed width and zero-padded, so string order matches
        // calendar-day order and the time of day is ignored.
        SimpleDateFormat formatterEnquiryDate = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String formattedTime = "";
        Exception error;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            // In PROTOTYPE the expiry comes from this parsed literal; in other environments the
            // parsed value is not used.
            Date date = formatter.parse("20-02-2019");

            long lDate;

            if (AppState.currentEnvironment == AppUtils.Environment.PROTOTYPE) {
                lDate = date.getTime();
            } else {
                lDate = expiryDate;
                lCurrTimeStamp = enquiryDate;
            }

            if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1)
                formattedTime = getResources().getString(R.string.lblFVResult) + formatterDateTWTime.format(lDate);
            else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
                formattedTime = getResources().getString(R.string.lblFVResult) + formatterDateCNTime.format(lDate);
            else
                formattedTime = getResources().getString(R.string.lblFVResult) + formatterDate.format(lDate);

            // Trace: an enquiry later on the expiry day gives an equal key, compareTo returns 0
            // and the result line is shown; an enquiry on the next day gives a larger key and the
            // expired message.
            String stringLcurr = formatterEnquiryDate.format(lCurrTimeStamp);
            String stringLdate = formatterEnquiryDate.format(lDate);

            // An expiry of 0 means none was supplied, so the result string from the arguments is
            // shown unchanged instead of the epoch date formatted above.
            if (lDate == 0)
                return result;
            else
                return stringLcurr.compareTo(stringLdate) > 0 ? getResources().getString(R.string.FV_REGISTRATION_EXPIRED) : formattedTime;

        } catch (ParseException e) {
            error = e;
            e.printStackTrace();
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
        }
        // Reached only after a catch, because every path through the try returns. formattedTime is
        // then empty, or already holds the label and date if the failure came after it was built.
        Log.e("formatResult", "Exception", error);
        return formattedTime;
    }

    /**
     * Outside PROTOTYPE, returns dob from the arguments as it was passed. In PROTOTYPE it parses a
     * fixed literal and renders it as dd MMM yyyy in English. The three formatters share one
     * pattern and locale, so each language setting gives the same text. On an exception the
     * initial literal is returned.
     */
    private String formatDob() {
        SimpleDateFormat formatterDateTwDob = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat formatterDateCNDob = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat formatterDateEnDob = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        String formattedTime = "20-03-2001";
        Exception error;
        try {
            if (AppState.currentEnvironment == AppUtils.Environment.PROTOTYPE) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                Date date = formatter.parse("20-03-2001");

                if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1)
                    formattedTime = formatterDateTwDob.format(date);
                else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
                    formattedTime = formatterDateCNDob.format(date);
                else
                    formattedTime = formatterDateEnDob.format(date);

            } else {
                formattedTime = dob;
            }
            return formattedTime;

        } catch (ParseException e) {
            error = e;
            e.printStackTrace();
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
        }
        Log.e("formatDOB", "Exception", error);
        return formattedTime;
    }

    /**
     * Builds the enquiry time line from the two enquiry labels and the timestamp. The pattern is
     * chosen by hour of day, because midnight and noon get their own wording instead of an AM/PM
     * marker. Outside PROTOTYPE the passed timestamp is replaced by enquiryDate.
     */
    private String formatEnquiryDate(long lCurrTimeStamp) {
        SimpleDateFormat formatterDateTWTime = new SimpleDateFormat("yyyy年M月d日 (EEEE) 上午h:mm", Locale.CHINA);
        SimpleDateFormat formatterDateTWTime12 = new SimpleDateFormat("yyyy年M月d日 (EEEE) 中午h:mm", Locale.CHINA);
        SimpleDateFormat formatterDateTWTime3 = new SimpleDateFormat("yyyy年M月d日 (EEEE) 下午h:mm", Locale.CHINA);
        SimpleDateFormat formatterDateTWTime_mid = new SimpleDateFormat("yyyy年M月d日 (EEEE) 午夜h:mm", Locale.CHINA);

        SimpleDateFormat formatterDateCNTime = new SimpleDateFormat("yyyy年M月d日 (EEEE) 上午h:mm", Locale.CHINA);
        SimpleDateFormat formatterDateCNTime12 = new SimpleDateFormat("yyyy年M月d日 (EEEE) 中午h:mm", Locale.CHINA);
        SimpleDateFormat formatterDateCNTime3 = new SimpleDateFormat("yyyy年M月d日 (EEEE) 下午h:mm", Locale.CHINA);
        SimpleDateFormat formatterDateCNTime_mid = new SimpleDateFormat("yyyy年M月d日 (EEEE) 午夜h:mm", Locale.CHINA);

        // The h field prints 1 to 12, so hours 0 and 12 both render as 12. The _mid and 12
        // variants drop the a marker so that a word can follow instead.
        SimpleDateFormat formatterEnquiryTime = new SimpleDateFormat("dd MMM yyyy (EEE) h:mm a ", Locale.US);
        SimpleDateFormat formatterEnquiryTime12 = new SimpleDateFormat("dd MMM yyyy (EEE) h:mm ", Locale.US);
        SimpleDateFormat formatterEnquiryTime_mid = new SimpleDateFormat("dd MMM yyyy (EEE) h:mm ", Locale.US);

        if (AppState.currentEnvironment != AppUtils.Environment.PROTOTYPE)
            lCurrTimeStamp = enquiryDate;

        // English default, built before the try, so it is what gets returned if the hour lookup or
        // any formatting below throws.
        String formatEnquiryTime = getResources().getString(R.string.lblEnquiryDateTime_1) + formatterEnquiryTime.format(lCurrTimeStamp) + getResources().getString(R.string.lblEnquiryDateTime_2);

        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lCurrTimeStamp);
            // Hour 0 to 23 in the device's default time zone; it picks the pattern below.
            int hours = cal.get(Calendar.HOUR_OF_DAY);
            Log.d("formatEnquiryDate", "lEnquiryDate: " + lCurrTimeStamp);
            Log.d("formatEnquiryDate", "hours: " + hours);

            // The Chinese branches put both labels before the date, while the English branch wraps
            // the date between them.
            if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1) {
                if (hours == 0)
                    formatEnquiryTime = getResources().getString(R.string.lblEnquiryDateTime_1) + getResources().getString(R.string.lblEnquiryDateTime_2) + formatterDateTWTime_mid.format(lCurrTimeStamp);
                else if (hours == 12)
                    formatEnquiryTime = getResources().getString(R.string.lblEnquiryDateTime_1) + getResources().getString(R.string.lblEnquiryDateTime_2) + formatterDateTWTime12.format(lCurrTimeStamp);
                else {
                    // Hours 1 to 11 return at once with the morning pattern; hours 13 to 23 fall
                    // to the afternoon pattern.
                    if (hours > 0 && hours < 12) {
                        return getResources().getString(R.string.lblEnquiryDateTime_1) + getResources().getString(R.string.lblEnquiryDateTime_2) + formatterDateTWTime.format(lCurrTimeStamp);
                    } else
                        formatEnquiryTime = getResources().getString(R.string.lblEnquiryDateTime_1) + getResources().getString(R.string.lblEnquiryDateTime_2) + formatterDateTWTime3.format(lCurrTimeStamp);
                }
            } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                if (hours == 0)
                    formatEnquiryTime = getResources().getString(R.string.lblEnquiryDateTime_1) + getResources().getString(R.string.lblEnquiryDateTime_2) + formatterDateCNTime_mid.format(lCurrTimeStamp);
                else if (hours == 12)
                    formatEnquiryTime = getResources().getString(R.string.lblEnquiryDateTime_1) + getResources().getString(R.string.lblEnquiryDateTime_2) + formatterDateCNTime12.format(lCurrTimeStamp);
                else if (hours > 0 && hours < 12)
                    formatEnquiryTime = getResources().getString(R.string.lblEnquiryDateTime_1) + getResources().getString(R.string.lblEnquiryDateTime_2) + formatterDateCNTime.format(lCurrTimeStamp);
                else
                    formatEnquiryTime = getResources().getString(R.string.lblEnquiryDateTime_1) + getResources().getString(R.string.lblEnquiryDateTime_2) + formatterDateCNTime3.format(lCurrTimeStamp);
            } else {
                // Trace: a timestamp at 00:05 gives hours 0 and text ending in 12:05 midnight. One
                // at 12:30 ends in 12:30 noon, and one at 15:00 gets the a marker as 3:00 PM.
                if (hours == 0)
                    formatEnquiryTime = getResources().getString(R.string.lblEnquiryDateTime_1) + formatterEnquiryTime_mid.format(lCurrTimeStamp) + "midnight " + getResources().getString(R.string.lblEnquiryDateTime_2);
                else if (hours == 12)
                    formatEnquiryTime = getResources().getString(R.string.lblEnquiryDateTime_1) + formatterEnquiryTime12.format(lCurrTimeStamp) + "noon " + getResources().getString(R.string.lblEnquiryDateTime_2);
                else
                    formatEnquiryTime = getResources().getString(R.string.lblEnquiryDateTime_1) + formatterEnquiryTime.format(lCurrTimeStamp) + getResources().getString(R.string.lblEnquiryDateTime_2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("formatEnquiryDate", "Exception", e);
        }
        return formatEnquiryTime;
    }

    /**
     * Needs rootView inflated and the argument fields loaded, so it runs from onCreateView after
     * onCreate. It publishes the root layout as AppState.currentView, whose background onStop
     * later clears, and fills the text views.
     */
    private void setupViews() {
        getActivity().setTitle(getString(R.string.activity_title));
        AppState.currentView = rootView.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);
        backButton = (ImageButton) rootView.findViewById(R.id.fvResult_btnBack);
        restartButton = (Button) rootView.findViewById(R.id.FV_Result_Btn_ReStart);
        natView = (TextView) rootView.findViewById(R.id.id_txtViewFvRegNAT);
        dobView = (TextView) rootView.findViewById(R.id.id_txtViewFvRegDOB);
        resultView = (TextView) rootView.findViewById(R.id.id_txtViewFvRegResult);
        enquiryDateTimeView = (TextView) rootView.findViewById(R.id.id_txtViewEnquiryDateTime);
        backgroundDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backgroundDrawable);

        TextView passNoText = (TextView) rootView.findViewById(R.id.id_txtViewFvResultPassNo);

        // The passport line uses passportNo from the arguments, except in PROTOTYPE, which uses a
        // fixed literal.
        if (AppState.currentEnvironment != AppUtils.Environment.PROTOTYPE)
            passNoText.setText(getResources().getString(R.string.lblEnquiryPassNo) + passportNo);
        else
            passNoText.setText(getResources().getString(R.string.lblEnquiryPassNo) + "A12345678");

        natView.setText(nationality);

        try {
            // The same timestamp goes to both formatters, so in PROTOTYPE the result check and the
            // shown enquiry time use the same instant.
            long lCurrTimeStamp = System.currentTimeMillis();  // get the current timestamp
            Log.d("formatDisplay", "lCurrTimeStamp: " + lCurrTimeStamp);

            String formatResult = formatResult(lCurrTimeStamp);
            String formatDob = formatDob();
            String formatEnquiryTime = formatEnquiryDate(lCurrTimeStamp);

            enquiryDateTimeView.setText(formatEnquiryTime);
            dobView.setText(formatDob);
            resultView.setText(formatResult);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("formatDisplay", "Exception", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fv_result, container, false);

        try {
            setupViews();
            backButton = (ImageButton) rootView.findViewById(R.id.fvResult_btnBack);
            restartButton = (Button) rootView.findViewById(R.id.FV_Result_Btn_ReStart);
            natView = (TextView) rootView.findViewById(R.id.id_txtViewFvRegNAT);
            dobView = (TextView) rootView.findViewById(R.id.id_txtViewFvRegDOB);
            resultView = (TextView) rootView.findViewById(R.id.id_txtViewFvRegResult);
            enquiryDateTimeView = (TextView) rootView.findViewById(R.id.id_txtViewEnquiryDateTime);

            TextView txtViewStaticTitle = (TextView) rootView.findViewById(R.id.fvReult_txtView_Title);
            AppUtils.setParNewTitle(getActivity(), txtViewStaticTitle);

            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handler.removeCallbacks(timeoutRunnable);
                    // PROTOTYPE goes back normally. Otherwise enquiryInputMode == 1 (a typed enquiry) returns
                    // to the manual input and any other value to the scanner.
                    if (AppState.currentEnvironment == AppUtils.Environment.PROTOTYPE)
                        handleBack();
                    else
                        replaceFragment(AppState.enquiryInputMode == 1 ? AppState.appManager.newManualInputFragment() : AppState.appManager.newQrScanFragment());
                }
            });

            restartButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Navigation happens only when the device has a camera; otherwise the timeout
                    // stays armed.
                    if (AppUtils.hasCamera(getActivity())) {
                        handler.removeCallbacks(timeoutRunnable);
                        replaceFragment(AppState.appManager.newQrScanFragment());
                    }
                }
            });

            // Creates handler and timeoutRunnable. The click listeners, onPause, onResume and the
            // key listener all dereference them, so this must run before any of them fire.
            scheduleTimeout();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }

        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; any other context fails
        // here with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paused = false;
        // getString returns null and getLong returns 0 for a missing key, so absent arguments
        // leave nulls and zeros for the formatters.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            passportNo = bundle.getString("FV_RESULT_PASSPORT_NO");
            nationality = bundle.getString("FV_RESULT_NAT");
            dob = bundle.getString("FV_RESULT_DOB");
            result = bundle.getString("FV_RESULT_RESULT");
            enquiryDate = bundle.getLong("FV_RESULT_ENQUIRY_DATE");
            expiryDate = bundle.getLong("FV_RESULT_EXPIRY_DATE");
        }

        AppUtils.setupActivity(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the pending timeout while the page is in the background; setting paused makes
        // onResume leave this page.
        handler.removeCallbacks(timeoutRunnable);
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reports a page hit on a background task when the network is available. A failure
            // here is only printed and does not stop the resume logic below.
            if (AppState.appManager.isNetworkAvailable()) {
                String hitCountUrl = getResources().getString(R.string.OT_PAR_FVRESULT_HIT_COUNT_URL);
                new HitCountTask(getContext()).execute(hitCountUrl);
            }
            AppUtils.logInfo("HITCOUNT", "FVRESULT_HIT_COUNT");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A fragment that was paused is not shown again: coming back to it replaces it with the
        // scan page.
        if (paused)
            replaceFragment(AppState.appManager.newQrScanFragment());
        // Re-posts the timeout that onPause removed. sessionTimeout is in seconds, so a value of
        // 60 becomes a 60000 ms delay.
        handler.postDelayed(timeoutRunnable, AppState.sessionTimeout * 1000);
        // The root view must be focusable in touch mode and hold focus to receive the hardware
        // back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP handles each back press once, although both a down and
                // an up event arrive; returning true consumes the press.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        handler.removeCallbacks(timeoutRunnable);
                        if (AppState.currentEnvironment == AppUtils.Environment.PROTOTYPE)
                            handleBack();
                        else
                            replaceFragment(AppState.enquiryInputMode == 1 ? AppState.appManager.newManualInputFragment() : AppState.appManager.newQrScanFragment());

                        return true;
                    }
                }
                return false;
            }
        });
        // The display language changed while this page was in the background
        if (!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())) {
            // Rebuilds this page with the same data so that its strings load in the new language.
            replaceFragment(AppState.appManager.newFvResultFragment(passportNo, nationality, dob, result, enquiryDate, expiryDate));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Clears the background that setupViews set on the shared view in AppState, then requests
        // garbage collection.
        AppState.currentView.setBackgroundDrawable(null);
        System.gc();
        Runtime.getRuntime().gc();
    }

    // Returns to the start page with a timeout alert after the session timeout (in seconds)
    private void scheduleTimeout() {
        // new Handler() binds to the calling thread's looper, which is the main thread here
        // because onCreateView calls this method.
        handler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag and the alert message are stored in AppState before navigating to
                    // the scan page.
                    AppState.timeoutAlertPending = true;
                    AppState.timeoutAlertMessage = getResources().getString(R.string.FVResult_TIMEOUT_ALERT);
                    replaceFragment(AppState.appManager.newQrScanFragment());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        handler.postDelayed(timeoutRunnable, AppState.sessionTimeout * 1000);
    }

    /**
     * Marker interface with no methods; onAttach only checks that the host implements it.
     */
    public interface OnFragmentInteractionListener {
    }

}
