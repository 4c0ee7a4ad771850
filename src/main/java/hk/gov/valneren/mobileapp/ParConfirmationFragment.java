/*
 * Displays the passport details handed in through the fragment arguments so the user can check
 * them, then either moves on to the result screen or returns to the screen that led here. onCreate
 * copies the argument Bundle into fields. onCreateView inflates the layout, fills the text views
 * from those fields, wires the back and confirm buttons and arms a session timeout. onResume posts
 * that timeout again, sends a hit count, takes over the hardware back key and rebuilds the screen
 * after a language change. Navigation choices read and write static AppState fields such as
 * parConfirmationSource, enquiryInputMode and keepManualInputForm, and the button and back-key
 * exits first cancel the pending timeout.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class ParConfirmationFragment extends BaseFragment {

    Drawable backDrawable;
    Button confirmButton;
    TextView natText, surnameText, givenNameText, dobText;
    TextView issuePlaceText, expiryText;
    /**
     * Most of these are read from the arguments in onCreate; bindViews shows the passport values,
     * and the confirm button passes passportNo, nationality, slipNo and parSessionId on to the
     * result screen.
     */
    String passportNo, nationality, surname, givenName,
            dateOfBirth, passIssuePlace, passExpiryDate, slipNo, parSessionId;
    long enquiryDateMillis, expiryDateMillis;
    /**
     * Keys into the argument Bundle, each paired with one field assigned in onCreate.
     */
    private static final String PAR_CONFIRMATION_PASSPORT_NO = "PAR_CONFIRMATION_PASSPORT_NO";
    private static final String PAR_CONFIRMATION_NAT = "PAR_CONFIRMATION_NAT";
    private static final String PAR_CONFIRMATION_SURNAME = "PAR_CONFIRMATION_SURNAME";
    private static final String PAR_CONFIRMATION_GIVENNAME = "PAR_CONFIRMATION_GIVENNAME";
    private static final String PAR_CONFIRMATION_DOB = "PAR_CONFIRMATION_DOB";
    private static final String PAR_CONFIRMATION_PASSISSUEPLACE = "PAR_CONFIRMATION_PASSISSUEPLACE";
    private static final String PAR_CONFIRMATION_PASSEXPIRYDATE = "PAR_CONFIRMATION_PASSEXPIRYDATE";
    private static final String PAR_CONFIRMATION_SLIP_NO = "PAR_CONFIRMATION_SLIP_NO";
    private static final String PAR_CONFIRMATION_ENQUIRY_DATE = "PAR_CONFIRMATION_ENQUIRY_DATE";
    private static final String PAR_CONFIRMATION_EXPIRY_DATE = "PAR_CONFIRMATION_EXPIRY_DATE";
    private ParConfirmationListener listener;
    View fragmentView;
    /**
     * Set by onStop and cleared in onCreate; when onResume finds it true, the user is sent to the
     * QR scan screen instead of seeing these details again.
     */
    boolean paused = false;
    /**
     * Created in startTimeout from onCreateView; onStop, onResume and the back handlers all use
     * them, so they must exist before any of those run.
     */
    private Handler timeoutHandler;
    private Runnable timeoutTask;
    ImageButton backButton;

    /**
     * Builds the timeout task and posts it once. When it fires, it leaves an alert flag and
     * message in AppState and swaps in the QR scan screen. The delay is sessionTimeout seconds
     * turned into milliseconds, so a value of 300 waits 300000 ms. A Handler built with no
     * arguments uses the calling thread's Looper, here the main thread because onCreateView calls
     * it.
     */
    private void startTimeout() {
        timeoutHandler = new Handler();
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                try {
                    AppState.timeoutAlertPending = true;
                    AppState.timeoutAlertMessage = getResources().getString(R.string.PARConfirmation_TIMEOUT_ALERT);
                    replaceFragment(AppState.appManager.newQrScanFragment());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        timeoutHandler.postDelayed(timeoutTask, AppState.sessionTimeout * 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With attachToRoot false, the container only supplies layout parameters; the fragment
        // manager adds the returned view itself.
        fragmentView = inflater.inflate(R.layout.par_confirmation, container,
                false);
        // Any failure while wiring the screen is printed and logged, and the inflated view is
        // still returned.
        try {
            bindViews();
            backButton = (ImageButton) fragmentView
                    .findViewById(R.id.parConfirm_btnBack);
            confirmButton = (Button) fragmentView
                    .findViewById(R.id.parConfirm_btnConfirm);
            natText = (TextView) fragmentView
                    .findViewById(R.id.id_txtViewParConfirmNAT);
            surnameText = (TextView) fragmentView
                    .findViewById(R.id.id_txtViewParConfirmSurname);
            givenNameText = (TextView) fragmentView
                    .findViewById(R.id.id_txtViewParConfirmGivenname);
            dobText = (TextView) fragmentView
                    .findViewById(R.id.id_txtViewParConfirmDob);
            issuePlaceText = (TextView) fragmentView
                    .findViewById(R.id.id_txtViewParConfirmIssuePlace);
            expiryText = (TextView) fragmentView
                    .findViewById(R.id.id_txtViewParConfirmExpDate);

            TextView titleText = (TextView) fragmentView.findViewById(R.id.parConfirm_txtView_Title);
            AppUtils.setParNewTitle(getActivity(), titleText);
            TextView issuePlaceLabel = (TextView) fragmentView.findViewById(R.id.lbl_ParConfirmIssuePlace);
            AppUtils.setIssuePlaceTitle(getActivity(), issuePlaceLabel);
            TextView remarksText = (TextView) fragmentView.findViewById(R.id.parConfirm_txtView_Remarks);
            AppUtils.setRemarksTitle(getActivity(), remarksText);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // removeCallbacks drops every pending post of timeoutTask, so the timeout
                    // cannot fire after the user has left this way.
                    timeoutHandler.removeCallbacks(timeoutTask);
                    // for prototype
                    if (AppState.currentEnvironment == AppUtils.Environment.PROTOTYPE) {
                        handleBack();
                    }
                    else if (AppState.parConfirmationSource == AppUtils.PageType.PARCaptcha) {
                        // Coming from the captcha page, input mode 1 returns to manual input just
                        // like the manual-input branch below; any other mode, for example 0, goes
                        // to QR scan.
                        if (AppState.enquiryInputMode != 1) {
                            replaceFragment(AppState.appManager.newQrScanFragment());
                        } else {
                            AppState.keepManualInputForm = true;
                            // popBackStackImmediate with flags 0 pops everything above the entry
                            // named PARManualInput and leaves that entry on top. It returns false
                            // when nothing was popped, for example when no such entry exists, and
                            // only then is a new manual input fragment created.
                            if (getFragmentManager()
                                    .popBackStackImmediate("PARManualInput",
                                            0)) {
                                return;
                            }
                            replaceFragment(AppState.appManager.newManualInputFragment());
                        }
                    } else if (AppState.parConfirmationSource != AppUtils.PageType.PARManualInput) {
                        // Any source other than captcha or manual input, a null source included,
                        // goes back to QR scan.
                        replaceFragment(AppState.appManager.newQrScanFragment());
                    } else {
                        // Set before either route, so it is already true when the manual input
                        // screen appears.
                        AppState.keepManualInputForm = true;
                        if (getFragmentManager()
                                .popBackStackImmediate("PARManualInput",
                                        0)) {
                            return;
                        }
                        replaceFragment(AppState.appManager.newManualInputFragment());
                    }
                }
            });
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timeoutHandler.removeCallbacks(timeoutTask);
                    // parResultSource is set before the result screen is created. The page type
                    // keeps the spelling PARConformation exactly as it is.
                    AppState.parResultSource = AppUtils.PageType.PARConformation;
                    // The result screen gets only passportNo, nationality, slipNo, parSessionId
                    // and the two millisecond values; surname, given name, birth date, issue place
                    // and passport expiry text are shown here but not passed on.
                    replaceFragment(AppState.appManager.newParResultFragment(passportNo,
                            nationality, slipNo, parSessionId,
                            enquiryDateMillis, expiryDateMillis));
                }
            });
            startTimeout();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
        return fragmentView;
    }

    /**
     * Sets the activity title, records this screen's root view in AppState.currentView with the
     * shared default background, and fills the text views from the fields onCreate read, so it
     * depends on onCreate having run first. Null fields show as empty text, but passportNo is
     * appended to the label by string concatenation, so a null number shows as the word null.
     */
    private void bindViews() {
        getActivity().setTitle(getString(R.string.activity_title));
        AppState.currentView = fragmentView
                .findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        backButton = (ImageButton) fragmentView.findViewById(R.id.parConfirm_btnBack);
        confirmButton = (Button) fragmentView.findViewById(R.id.parConfirm_btnConfirm);
        natText = (TextView) fragmentView.findViewById(R.id.id_txtViewParConfirmNAT);
        surnameText = (TextView) fragmentView.findViewById(R.id.id_txtViewParConfirmSurname);
        givenNameText = (TextView) fragmentView.findViewById(R.id.id_txtViewParConfirmGivenname);
        dobText = (TextView) fragmentView.findViewById(R.id.id_txtViewParConfirmDob);
        issuePlaceText = (TextView) fragmentView.findViewById(R.id.id_txtViewParConfirmIssuePlace);
        expiryText = (TextView) fragmentView.findViewById(R.id.id_txtViewParConfirmExpDate);

        backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);
        TextView passNoText = (TextView) fragmentView.findViewById(R.id.id_txtViewParConfirmPassNo);
        passNoText.setText(getResources().getString(R.string.lblEnquiryPassNo) + passportNo);
        natText.setText(nationality);
        surnameText.setText(surname);
        givenNameText.setText(givenName);
        dobText.setText(dateOfBirth);
        issuePlaceText.setText(passIssuePlace);
        expiryText.setText(passExpiryDate);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // ParConfirmationListener declares no methods, so this check only forces the host activity
        // to implement it; any other host makes attach fail with a RuntimeException.
        if (context instanceof ParConfirmationListener) {
            listener = (ParConfirmationListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paused = false;
        // When getArguments() gives null, every field keeps its default of null or 0. For a missing key,
        // getString gives null and getLong gives 0.
        if (getArguments() != null) {
            Bundle input = getArguments();
            passportNo = input.getString(PAR_CONFIRMATION_PASSPORT_NO);
            nationality = input.getString(PAR_CONFIRMATION_NAT);
            surname = input.getString(PAR_CONFIRMATION_SURNAME);
            givenName = input.getString(PAR_CONFIRMATION_GIVENNAME);
            dateOfBirth = input.getString(PAR_CONFIRMATION_DOB);
            passIssuePlace = input.getString(PAR_CONFIRMATION_PASSISSUEPLACE);
            passExpiryDate = input.getString(PAR_CONFIRMATION_PASSEXPIRYDATE);
            slipNo = input.getString(PAR_CONFIRMATION_SLIP_NO);
            enquiryDateMillis = input.getLong(PAR_CONFIRMATION_ENQUIRY_DATE);
            expiryDateMillis = input.getLong(PAR_CONFIRMATION_EXPIRY_DATE);
        }
        AppUtils.setupActivity(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment keeps no reference to the activity.
        listener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The timeout does not run while the screen is stopped; onResume posts it again.
        timeoutHandler.removeCallbacks(timeoutTask);
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The hit count is sent only when a network is available, but the log line runs either
            // way; any exception is printed and the rest of onResume still runs.
            if (AppState.appManager.isNetworkAvailable()) {
                String countUrl = getResources().getString(
                        R.string.OT_PAR_CONFIRMATION_HIT_COUNT_URL);
                HitCountTask hitCountTask = new HitCountTask(getContext());
                hitCountTask.execute(countUrl);
            }
            AppUtils.logInfo("HITCOUNT", "CONFIRMATION_HIT_COUNT");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A screen coming back from onStop is replaced by QR scan; the code below still runs for
        // this instance in the same call.
        if (paused) {
            replaceFragment(AppState.appManager.newQrScanFragment());
        }
        // This post counts from the resume, with the same seconds-to-milliseconds conversion as
        // startTimeout.
        timeoutHandler.postDelayed(timeoutTask, AppState.sessionTimeout * 1000);

        // Focus in touch mode lets the root view receive key events, which the listener below
        // needs to see the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of the back key is handled and consumed; its press and every
                // other key return false and pass on. The branches mirror the back button's click
                // listener, with a successful pop returning true.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        timeoutHandler.removeCallbacks(timeoutTask);
                        // for prototype
                        if (AppState.currentEnvironment == AppUtils.Environment.PROTOTYPE) {
                            handleBack();
                        }
                        else if (AppState.parConfirmationSource == AppUtils.PageType.PARCaptcha) {
                            if (AppState.enquiryInputMode != 1) {
                                replaceFragment(AppState.appManager.newQrScanFragment());
                            } else {
                                AppState.keepManualInputForm = true;
                                if (getFragmentManager()
                                        .popBackStackImmediate("PARManualInput",
                                                0)) {
                                    return true;
                                }
                                replaceFragment(AppState.appManager.newManualInputFragment());
                            }
                        } else if (AppState.parConfirmationSource != AppUtils.PageType.PARManualInput) {
                            replaceFragment(AppState.appManager.newQrScanFragment());
                        } else {
                            AppState.keepManualInputForm = true;
                            if (getFragmentManager()
                                    .popBackStackImmediate("PARManualInput",
                                            0)) {
                                return true;
                            }
                            replaceFragment(AppState.appManager.newManualInputFragment());
                        }
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });

        // check language switch
        if (!AppState.languageCode
                .equalsIgnoreCase(AppState.appManager.getDeviceLanguage())) {
            // A stored language code that differs from the device language, ignoring case,
            // replaces the screen with a new instance built from the same field values; stored en
            // against device EN counts as equal and keeps this one.
            replaceFragment(AppState.appManager.newParConfirmationFragment(passportNo, nationality,
                    surname, givenName, dateOfBirth, passIssuePlace, passExpiryDate, slipNo,
                    enquiryDateMillis, expiryDateMillis));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the background of whatever view AppState.currentView holds at this point, then
        // asks the runtime to collect garbage; both gc calls are only requests.
        AppState.currentView.setBackgroundDrawable(null);
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Marker type with no methods; only the type check in onAttach uses it.
     */
    public interface ParConfirmationListener {
    }
}
