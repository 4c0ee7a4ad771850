/*
 * Shows a screen with one button that opens a visa-waiver information page in the chosen language,
 * plus a back button. onCreateView inflates the layout and runs setupViews, which stores the root
 * view in the shared AppState.currentView, sets its background and back icon, and picks url. The
 * click listeners are attached after that. onResume routes the hardware back key to the same
 * screen as the back button, and it rebuilds this fragment when the stored language no longer
 * matches the device language. onDestroy clears the background of the view held in
 * AppState.currentView.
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

public class VisaFreeFragment extends BaseFragment {
    private VisaFreeListener listener;
    View view;
    Button urlButton;
    ImageButton backButton;
    Drawable backDrawable;
    /**
     * Holds the page address chosen in setupViews. It is read only when the button is tapped.
     */
    String url;

    public interface VisaFreeListener {
    }

    private void setupViews() {
        this.getActivity().setTitle(this.getString(R.string.activity_title));
        // The root view goes into shared static state so that onDestroy can later clear the
        // background set on the next line.
        AppState.currentView = view.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        urlButton = (Button) view.findViewById(R.id.appInfo_btnVisaFree);

        backButton = (ImageButton) view.findViewById(R.id.appInfoVisaFree_btnBack);
        backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);

        // Pick the page URL matching the language setting
        if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0) {
            url = this.getResources().getString(R.string.VisaFree_URL_EN);
        } else if (AppUtils.getLanguageSetting(this.getActivity(), AppState.preferences) == 1) {
            url = this.getResources().getString(R.string.VisaFree_URL_ZH);
        } else {
            url = this.getResources().getString(R.string.VisaFree_URL_CN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.app_info_visafree, container, false);

        // If any step throws, the error is logged and the inflated view is still returned, with
        // only the listeners attached before the failure.
        try {
            this.setupViews();

            urlButton = (Button) view.findViewById(R.id.appInfo_btnVisaFree);
            backButton = (ImageButton) view.findViewById(R.id.appInfoVisaFree_btnBack);

            urlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // url is set once, during setup. A later language change is handled by
                    // recreating the fragment in onResume(), not by updating url.
                    showPage(url);
                }
            });

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves this screen for the fragment built by newTabFragment(2), which is the
                    // same target the hardware back key uses in onResume.
                    replaceFragment(AppState.appManager.newTabFragment(2));
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logError("VisaFree", ex.getMessage());
        }
        return view;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement VisaFreeListener fails at once with a
        // RuntimeException.
        if (context instanceof VisaFreeListener) {
            this.listener = (VisaFreeListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getArguments();
        // Matches the currentInfoPage value that VisaInfoFragment sets before opening this screen.
        AppState.currentInfoPage = 10;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the fragment does not keep the activity after detaching.
        this.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable in touch mode and hold focus, or its key listener never
        // receives the back key.
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of the back key is consumed here. The press, and every other
                // key, return false and pass on.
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
            replaceFragment(AppState.appManager.newVisaFreeFragment());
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
        // Both calls only request a garbage collection, and the runtime is free to ignore them.
        System.gc();
        Runtime.getRuntime().gc();
    }
}
