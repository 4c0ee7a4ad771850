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
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Disclaimer screen. Start moves on to the enquiry screen only while the agree box is ticked.
 */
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
     * Setting 0 picks the small styles and 2 picks the big ones. Any other value, including an
     * unexpected one, falls back to the middle styles.
     */
    private void applyFontSizes() {
        int fontSizeSetting = AppState.appManager.getFontSizeSetting(AppState.preferences);
        titleText = (TextView) fragmentView.findViewById(R.id.parDisclaimer_txtView_Title);
        subtitleOneText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_Title1);
        subtitleTwoText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_Title2);
        subtitleThreeText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_Title3);
        // One reminder style covers the three notice texts and the checkbox, so all four always
        // share a size.
        int reminderStyle;
        if (fontSizeSetting == 0) {
            titleText.setTextAppearance(j(), R.style.SmallFontSizeForHeaderTitle);
            subtitleOneText.setTextAppearance(j(), R.style.SmallFontSizeForTitle);
            subtitleTwoText.setTextAppearance(j(), R.style.SmallFontSizeForTitle);
            subtitleThreeText.setTextAppearance(j(), R.style.SmallFontSizeForTitle);
            reminderStyle = R.style.SmallFontSizeForCPWTReminder;
        } else {
            if (fontSizeSetting == 2) {
                titleText.setTextAppearance(j(), R.style.BigFontSizeForHeaderTitle);
                subtitleOneText.setTextAppearance(j(), R.style.BigFontSizeForTitle);
                subtitleTwoText.setTextAppearance(j(), R.style.BigFontSizeForTitle);
                subtitleThreeText.setTextAppearance(j(), R.style.BigFontSizeForTitle);
                reminderStyle = R.style.BigFontSizeForCPWTReminder;
            } else {
                titleText.setTextAppearance(j(), R.style.MiddleFontSizeForHeaderTitle);
                subtitleOneText.setTextAppearance(j(), R.style.MiddleFontSizeForTitle);
                subtitleTwoText.setTextAppearance(j(), R.style.MiddleFontSizeForTitle);
                subtitleThreeText.setTextAppearance(j(), R.style.MiddleFontSizeForTitle);
                reminderStyle = R.style.MiddleFontSizeForCPWTReminder;
            }
        }
        // These four views are not looked up here, so bindViews must already have run or these
        // calls throw.
        copyrightText.setTextAppearance(j(), reminderStyle);
        privacyText.setTextAppearance(j(), reminderStyle);
        govDisclaimerText.setTextAppearance(j(), reminderStyle);
        agreeCheckBox.setTextAppearance(j(), reminderStyle);
    }

    private void bindViews() {
        l().setTitle(a(R.string.activity_title));
        AppState.currentView = (LinearLayout) fragmentView.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        backButton = (ImageButton) fragmentView.findViewById(R.id.parDisclaimer_btnBack);
        backDrawable = AppState.appManager.getDrawableResource(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);
        startButton = (Button) fragmentView.findViewById(R.id.parDisclaimer_btnStart);

        copyrightText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_CopyrightNotices);
        privacyText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_PrivacyPolicy);
        govDisclaimerText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_DisclaimerForGovHK);

        titleText = (TextView) fragmentView.findViewById(R.id.parDisclaimer_txtView_Title);
        subtitleOneText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_Title1);
        subtitleTwoText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_Title2);
        subtitleThreeText = (TextView) fragmentView.findViewById(R.id.idPARDisclaimer_Title3);
        // LinkMovementMethod makes the links inside these notice texts respond to taps.
        copyrightText.setMovementMethod(LinkMovementMethod.getInstance());
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        govDisclaimerText.setMovementMethod(LinkMovementMethod.getInstance());

        agreeCheckBox = ((CheckBox) fragmentView.findViewById(R.id.parDisclaimer_chkBoxAgree));

        AppUtils.setupActivity(l());
        // Each new view starts unticked with Start disabled, so agreement must be given again
        // every time the screen is built.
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
            AppUtils.applyTitleFont(l(), headerTitle);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    replaceFragment(AppState.appManager.disclaimerBackFragment());
                }
            });
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checked state is tested again here, so Start does nothing without
                    // agreement even if the button is enabled.
                    if (agreeCheckBox.isChecked())
                        replaceFragment(AppState.appManager.parEnquiryFragment());
                }
            });
            agreeCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start is kept in step with the checkbox on every tap, in both directions.
                    startButton.setEnabled(agreeCheckBox.isChecked());
                }
            });
            // A setup status of 0 sends the user to initial setup. This runs after the listeners
            // are attached, so those are in place even if this screen is replaced.
            if (AppState.appManager.getSetupStatus(AppState.preferences) == 0) {
                replaceFragment(AppState.appManager.initialSetupFragment(AppState.preferences));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ParDisclaimerListener, or attaching fails at once with a
        // RuntimeException.
        if (context instanceof ParDisclaimerListener) {
            listener = (ParDisclaimerListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        h_();
    }

    @Override
    public void c() {
        super.c();
        listener = null;
    }

    @Override
    public void t() {
        super.t();
        // Font sizes are applied again here, so a size changed while this screen was away takes
        // effect when it returns.
        applyFontSizes();
        try {
            if (AppState.appManager.isHitCountEnabled()) {
                String countUrl = m().getString(
                        R.string.OT_PAR_DISCLAIMER_HIT_COUNT_URL);
                HitCountTask hitCountTask = new HitCountTask(j());
                hitCountTask.execute(countUrl);
            }
            AppUtils.logInfo("HITCOUNT", "DISCLAIMER_HIT_COUNT");
        } catch (Exception e) {
            e.printStackTrace();
        }

        s().setFocusableInTouchMode(true);
        s().requestFocus();
        s().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP of the back key is consumed and goes to the same screen as the
                // on-screen back button. All other keys return false.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        replaceFragment(AppState.appManager
                                .disclaimerBackFragment());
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
                .equalsIgnoreCase(AppState.appManager.getLanguageCode())) {
            replaceFragment(AppState.appManager.parDisclaimerReloadFragment());
        }

    }

    @Override
    public void u() {
        super.u();

    }

    @Override
    public void v() {
        super.v();
        // The background is cleared on the shared AppState.currentView, so the drawable is no
        // longer attached to that view once this screen is gone.
        AppState.currentView.setBackgroundDrawable(null);
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Empty marker interface that the host must implement; onAttach enforces this.
     */
    public interface ParDisclaimerListener {
    }
}
