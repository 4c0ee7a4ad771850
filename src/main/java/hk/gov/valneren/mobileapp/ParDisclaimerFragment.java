package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

public class ParDisclaimerFragment extends BaseFragment {

    Drawable backDrawable;
    Button startButton;
    CheckBox agreeCheckBox;
    TextView copyrightText, privacyText, govDisclaimerText;
    TextView titleText, subtitleOneText, subtitleTwoText, subtitleThreeText;
    private ParDisclaimerListener listener;
    ImageButton backButton;
    View fragmentView;

    /**
     * Chooses styles from the stored text-size setting: 0 picks the small styles, 2 the big ones,
     * and any other value, such as 1 or 5, the middle ones. The titles get header and title
     * styles, while the three notices and the check box share one reminder style. It reads the
     * notice texts and agreeCheckBox as set by bindViews, so it must run after onCreateView;
     * onResume calls it each time the screen comes back, so a changed setting shows then.
     */
    private void applyFontSizes() {
        int fontSizeSetting = AppState.appManager.getTextsizeSetting(AppState.preferences);
        titleText = (TextView) fragmentView.findViewById(R.id.parDisclaimer_txtView_Title);
        subtitleOneText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_Title1);
        subtitleTwoText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_Title2);
        subtitleThreeText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_Title3);
        int reminderStyle;
        if (fontSizeSetting == 0) {
            titleText.setTextAppearance(getContext(), R.style.SmallFontSizeForHeaderTitle);
            subtitleOneText.setTextAppearance(getContext(), R.style.SmallFontSizeForTitle);
            subtitleTwoText.setTextAppearance(getContext(), R.style.SmallFontSizeForTitle);
            subtitleThreeText.setTextAppearance(getContext(), R.style.SmallFontSizeForTitle);
            reminderStyle = R.style.SmallFontSizeForCPWTReminder;
        } else {
            if (fontSizeSetting == 2) {
                titleText.setTextAppearance(getContext(), R.style.BigFontSizeForHeaderTitle);
                subtitleOneText.setTextAppearance(getContext(), R.style.BigFontSizeForTitle);
                subtitleTwoText.setTextAppearance(getContext(), R.style.BigFontSizeForTitle);
                subtitleThreeText.setTextAppearance(getContext(), R.style.BigFontSizeForTitle);
                reminderStyle = R.style.BigFontSizeForCPWTReminder;
            } else {
                titleText.setTextAppearance(getContext(), R.style.MiddleFontSizeForHeaderTitle);
                subtitleOneText.setTextAppearance(getContext(), R.style.MiddleFontSizeForTitle);
                subtitleTwoText.setTextAppearance(getContext(), R.style.MiddleFontSizeForTitle);
                subtitleThreeText.setTextAppearance(getContext(), R.style.MiddleFontSizeForTitle);
                reminderStyle = R.style.MiddleFontSizeForCPWTReminder;
            }
        }
        copyrightText.setTextAppearance(getContext(), reminderStyle);
        privacyText.setTextAppearance(getContext(), reminderStyle);
        govDisclaimerText.setTextAppearance(getContext(), reminderStyle);
        agreeCheckBox.setTextAppearance(getContext(), reminderStyle);
    }

    /**
     * Sets the activity title, records the root view in AppState.currentView with the shared
     * default background, finds the views and loads the back button image. It ends with the box
     * unchecked and start disabled, so each newly created view needs a fresh tick before start
     * works.
     */
    private void bindViews() {
        getActivity().setTitle(getString(R.string.activity_title));
        AppState.currentView = fragmentView.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        backButton = (ImageButton) fragmentView.findViewById(R.id.parDisclaimer_btnBack);
        backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);
        startButton = (Button) fragmentView.findViewById(R.id.parDisclaimer_btnStart);

        copyrightText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_CopyrightNotices);
        privacyText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_PrivacyPolicy);
        govDisclaimerText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_DisclaimerForGovHK);

        titleText = (TextView) fragmentView.findViewById(R.id.parDisclaimer_txtView_Title);
        subtitleOneText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_Title1);
        subtitleTwoText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_Title2);
        subtitleThreeText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_Title3);
        // LinkMovementMethod makes links inside these texts respond to taps; without it they would
        // display but not open.
        copyrightText.setMovementMethod(LinkMovementMethod.getInstance());
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        govDisclaimerText.setMovementMethod(LinkMovementMethod.getInstance());

        agreeCheckBox = ((CheckBox) fragmentView.findViewById(R.id.parDisclaimer_chkBoxAgree));

        AppUtils.setupActivity(getActivity());
        agreeCheckBox.setChecked(false);
        startButton.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.par_disclaimer, container, false);
        try {
            bindViews();
            backButton = (ImageButton) fragmentView.findViewById(R.id.parDisclaimer_btnBack);
            startButton = (Button) fragmentView.findViewById(R.id.parDisclaimer_btnStart);
            agreeCheckBox = (CheckBox) fragmentView.findViewById(R.id.parDisclaimer_chkBoxAgree);

            copyrightText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_CopyrightNotices);
            privacyText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_PrivacyPolicy);
            govDisclaimerText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_DisclaimerForGovHK);

            titleText = (TextView) fragmentView.findViewById(R.id.parDisclaimer_txtView_Title);
            subtitleOneText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_Title1);
            subtitleTwoText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_Title2);
            subtitleThreeText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_Title3);

            TextView headerTitle = (TextView) fragmentView.findViewById(R.id.id_parDisclaimer_txtView_Title);
            AppUtils.setParNewTitle(getActivity(), headerTitle);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back always leads to the app info selection screen, as does the hardware
                    // back key handled in onResume.
                    replaceFragment(AppState.appManager.newAppInfoSelectFragment());
                }
            });
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start checks the box again, so a click while it is unticked does nothing
                    // even if the button were enabled.
                    if (agreeCheckBox.isChecked())
                        replaceFragment(AppState.appManager.newQrScanFragment());
                }
            });
            agreeCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A check box toggles before its click listener runs, so isChecked here is the
                    // new state: ticking enables start and unticking disables it.
                    startButton.setEnabled(agreeCheckBox.isChecked());
                }
            });
            // An init flag of 0 replaces this screen with the initial setup fragment at once; the
            // inflated view is still returned below.
            if (AppState.appManager.getInitFlag(AppState.preferences) == 0) {
                replaceFragment(AppState.appManager.initialSetupFragment(AppState.preferences));
            }
        } catch (Exception e) {
            // Any failure while wiring is printed and logged, and the view is still returned.
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // ParDisclaimerListener declares no methods, so this only requires the host activity to
        // implement it; any other host makes attach throw.
        if (context instanceof ParDisclaimerListener) {
            listener = (ParDisclaimerListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment keeps no reference to the activity.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Styles are applied on every resume, after onCreateView has bound the views they touch.
        applyFontSizes();
        try {
            // The hit count is sent only with a network available, the log line runs either way,
            // and any exception is printed without stopping onResume.
            if (AppState.appManager.isNetworkAvailable()) {
                String countUrl = getResources().getString(
                        R.string.OT_PAR_DISCLAIMER_HIT_COUNT_URL);
                HitCountTask hitCountTask = new HitCountTask(getContext());
                hitCountTask.execute(countUrl);
            }
            AppUtils.logInfo("HITCOUNT", "DISCLAIMER_HIT_COUNT");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Focus in touch mode lets the root view receive the back key for the listener below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of the back key is consumed; its press and every other key
                // return false and pass on.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        replaceFragment(AppState.appManager
                                .newAppInfoSelectFragment());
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
            // On a language mismatch, ignoring case, a fresh disclaimer fragment replaces this
            // one, so the box starts unticked again.
            replaceFragment(AppState.appManager.newParDisclaimerFragment());
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the background of whatever view AppState.currentView holds now, then only
        // requests garbage collection.
        AppState.currentView.setBackgroundDrawable(null);
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Marker type with no methods; only the type check in onAttach uses it.
     */
    public interface ParDisclaimerListener {
    }
}
