/*
 * Shows a screen with one button that opens a visa-waiver page in the current language, plus a
 * back button. setupViews runs inside onCreateView before any listener is attached. It puts the
 * root view into the shared AppState.currentView, gives it the default background and loads the
 * back icon. It also chooses url from the language setting. onResume makes the back key behave
 * like the back button and replaces this fragment with a new one if the languages no longer match.
 * onCreate records page 11, and onDestroy clears the background on AppState.currentView.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

public class VisaWaiverFragment extends BaseFragment {
    private VisaWaiverListener listener;
    View view;
    Button urlButton;
    ImageButton backButton;
    Drawable backDrawable;
    /**
     * Page address chosen once in setupViews and opened by the button's click listener.
     */
    String url;

    public interface VisaWaiverListener {
    }

    private void setupViews() {
        this.getActivity().setTitle(this.getString(R.string.activity_title));
        // Stored in shared static state so that onDestroy can reach this view and clear the
        // background set on the next line.
        AppState.currentView = view.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        urlButton = (Button) view.findViewById(R.id.appInfo_btnVisaWavier);

        backButton = (ImageButton) view.findViewById(R.id.appInfoVisaWaiver_btnBack);
        backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);

        // Pick the page URL matching the language setting
        if (AppUtils.getLanguageSetting(this.getActivity(), AppState.preferences) == 0) {
            url = this.getResources().getString(R.string.VisaWaiver_URL_EN);
        } else  if (AppUtils.getLanguageSetting(this.getActivity(), AppState.preferences) == 1) {
            url = this.getResources().getString(R.string.VisaWaiver_URL_ZH);
        } else {
            url = this.getResources().getString(R.string.VisaWaiver_URL_CN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.app_info_visawaiver, container, false);

        // Any exception is logged and swallowed, so the view is returned even when a lookup fails,
        // with only the listeners attached before the failure.
        try {
            this.setupViews();

            urlButton = (Button) view.findViewById(R.id.appInfo_btnVisaWavier);
            backButton = (ImageButton) view.findViewById(R.id.appInfoVisaWaiver_btnBack);

            urlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // url is set once, during setup. A language change is handled by recreating
                    // the fragment in onResume(), so url never goes stale on screen.
                    showPage(url);
                }
            });

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes to the screen built by newTabFragment(2), which the hardware back key
                    // in onResume also targets.
                    replaceFragment(AppState.appManager.newTabFragment(2));
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logError("VisaWaiver", ex.getMessage());
        }
        return view;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement VisaWaiverListener makes attaching fail with a
        // RuntimeException.
        if (context instanceof VisaWaiverListener) {
            this.listener = (VisaWaiverListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getArguments();
        // Matches the currentInfoPage value that VisaInfoFragment sets before opening this screen.
        AppState.currentInfoPage = 11;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the host so the fragment stops referring to the activity after detaching.
        this.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is required here so that the key listener below receives the back key.
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the back key's release returns true and is consumed. Its press and all
                // other keys return false.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        replaceFragment(AppState.appManager.newTabFragment(2));
                        return true;
                    } else {
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
        });
        // Reload the page when the language has changed
        if (!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())) {
            replaceFragment(AppState.appManager.newVisaWaiverFragment());
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppState.currentView.setBackgroundDrawable(null);
        // These calls only ask the runtime to collect garbage, and they may have no effect.
        System.gc();
        Runtime.getRuntime().gc();
    }
}
