/*
 * Shows one office row from the app_info_officehours_ro layout plus a back button. Tapping the row
 * reads the language setting at that moment and passes the matching OFFICE_RTRS_* string to
 * showPage. initViews must run after inflation and stores the root in the shared
 * AppState.currentView, whose background onDestroyView clears. onResume handles the Back key and
 * swaps in a new instance when the app and device languages differ.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableRow;

/**
 * Office-hours screen with a single row that opens a page chosen by language. Back returns to
 * appManager.newTabFragment(1).
 */
public class OfficeHoursRoFragment extends BaseFragment {

    /**
     * Held only between onAttach and onDetach.
     */
    private OnFragmentInteractionListener listener;
    View rootView;
    ImageButton backButton;
    TableRow rtrsRow;
    Drawable backDrawable;

    /**
     * Depends on rootView having been inflated. Sets the title, gives the shared
     * AppState.currentView the default background and loads the back drawable through appManager.
     */
    private void initViews(){
        getActivity().setTitle(getString(R.string.activity_title));

        AppState.currentView = rootView.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        backButton = (ImageButton) rootView.findViewById(R.id.appInfoOfficeHours_btnBack);
        backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);

        rtrsRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblRTRS);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // false leaves attaching the view to the container to the fragment manager.
        rootView = inflater.inflate(R.layout.app_info_officehours_ro, container, false);

        // Any exception here is printed and logged under the tag "RO"; rootView is returned either
        // way, so the screen appears even if the row listener was never set.
        try {
            initViews();

            backButton = (ImageButton) rootView.findViewById(R.id.appInfoOfficeHours_btnBack);
            rtrsRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblRTRS);

            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        replaceFragment(AppState.appManager.newTabFragment(1));
                }
            });

            // language setting: 0 selects the _EN page, 2 the _CN page, anything else the _ZH page
            rtrsRow.setOnClickListener(new View.OnClickListener() {
                // Read on each tap: setting 0 gives OFFICE_RTRS_EN, 2 gives OFFICE_RTRS_CN, and
                // for example 1 gives OFFICE_RTRS_ZH.
                public void onClick(View v) {
                    String pageFile;

                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0) {
                        pageFile = getResources().getString(R.string.OFFICE_RTRS_EN);
                    } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        pageFile = getResources().getString(R.string.OFFICE_RTRS_CN);
                    }else{
                        pageFile = getResources().getString(R.string.OFFICE_RTRS_ZH);
                    }
                    showPage(pageFile);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("RO", e.getMessage());
        }

        return rootView;
    }

    /**
     * Android needs this public no-argument constructor to re-create the fragment.
     */
    public OfficeHoursRoFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface makes attaching throw a RuntimeException.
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

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without focus in touch mode the key listener below would not receive Back on a touch
        // device.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Only the key-up of Back navigates and is consumed; its key-down returns false.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_UP){
                    if(keyCode == KeyEvent.KEYCODE_BACK){
                        replaceFragment(AppState.appManager.newTabFragment(1));
                        return true;
                    }
                }
                return false;
            }
        });

        // the language was changed elsewhere: reload
        if(!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())) {
            // Case-insensitive comparison; on a mismatch a new RO screen from appManager replaces
            // this one.
            replaceFragment(AppState.appManager.newOfficeHoursRoFragment());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the background of the view in AppState.currentView, set to this root by
        // initViews.
        AppState.currentView.setBackgroundDrawable(null);
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Must be implemented by activities that contain this fragment.
     */
    public interface OnFragmentInteractionListener {
    }

}
