/*
 * Shows the app's about page, with a back button and a version line that gets a suffix in the
 * PROTOTYPE, UAT and EGIS_TEST environments. onCreate calls initFragment; onCreateView then
 * inflates the layout and runs setupViews, which points the shared AppState.currentView at this
 * page's root and gives it AppState.defaultDrawable as its background. The back button, the
 * settings menu item and the hardware Back key each replace this screen with a new settings
 * fragment from AppState.appManager. onResume rebuilds the screen when the stored language code
 * differs from the device language, and onDestroyView clears the shared background again.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class AppAboutFragment extends BaseFragment {

    ImageButton backButton;

    TextView versionText;

    Drawable backDrawable;

    View rootView;

    /**
     * Set in onAttach and cleared in onDetach; onAttach throws if the host context lacks the
     * interface.
     */
    private OnFragmentInteractionListener listener;

    public AppAboutFragment() {
        // Required empty public constructor
    }

    private void setupViews() {
        getActivity().setTitle(getString(R.string.activity_title));

        // AppState.currentView is shared between screens; onDestroyView clears the background of
        // whichever view it holds at that time.
        AppState.currentView = rootView.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        backButton = (ImageButton) rootView.findViewById(R.id.appNotices_btnBack);

        versionText = (TextView) rootView.findViewById(R.id.appNotices_txtView_Version);

        backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);

        // The three checks test one value, so at most one sets the text; e.g. UAT gives the
        // version string plus " (UAT)". Any other environment keeps the text from the layout.
        if((AppState.currentEnvironment == AppUtils.Environment.PROTOTYPE))
        {
            versionText.setText(getResources().getString(R.string.txtAppNoticesVersion) + " (PROTOTYPE)");
        }
        if((AppState.currentEnvironment == AppUtils.Environment.UAT))
        {
            versionText.setText(getResources().getString(R.string.txtAppNoticesVersion) + " (UAT)");
        }
        if((AppState.currentEnvironment == AppUtils.Environment.EGIS_TEST))
        {
            versionText.setText(getResources().getString(R.string.txtAppNoticesVersion) + " (EGIS TESTING)");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.app_notices_about, container,
                false);

        // An exception anywhere in setup is logged and the inflated view is still returned, so the
        // page shows even if it is only partly wired.
        try
        {
            setupViews();

            backButton = (ImageButton) rootView.findViewById(R.id.appNotices_btnBack);

            versionText = (TextView) rootView.findViewById(R.id.appNotices_txtView_Version);

            // Leaves through a new settings fragment rather than popping the back stack.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    replaceFragment(AppState.appManager.newAppSettingFragment());
                }
            });
        } catch (Exception e){
            e.printStackTrace();
            AppUtils.logError("AppAbout", e.getMessage());
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        initFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menuSetting)  {
            replaceFragment(AppState.appManager.newAppSettingFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The root must be focusable in touch mode and hold focus, or its key listener never
        // receives the Back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting on ACTION_UP alone handles each press once; returning true consumes it,
                // so the default Back handling does not also run.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    replaceFragment(AppState.appManager.newAppSettingFragment());
                    return true;
                }
                return false;
            }
        } );

        // A mismatch swaps in a fresh copy of this same screen so its strings load again; the
        // comparison ignores case, so "EN" against "en" triggers nothing.
        if (!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())){
            replaceFragment(AppState.appManager.newAppAboutFragment());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the shared background so the view stops holding the drawable.
        AppState.currentView.setBackgroundDrawable(null);

        System.gc();

        Runtime.getRuntime().gc();
    }

    public interface OnFragmentInteractionListener {   }
}
