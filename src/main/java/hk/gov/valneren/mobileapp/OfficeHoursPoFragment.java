/*
 * Shows a table of five office rows from the app_info_officehours_po layout; tapping a row reads
 * the language setting at that moment and passes the matching string resource to showPage.
 * onCreateView inflates the layout, then initViews sets the title, stores the root in the static
 * AppState.currentView with the default background and finds the back button and rows. Listeners
 * are attached after that, and any exception during setup is logged while the view is still
 * returned. onResume installs the Back key handler and replaces this screen with a new instance
 * when the app language and the device language differ.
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
 * Office-hours table in which each row opens a page chosen by the current language setting. The
 * on-screen Back button and the device Back key both return to appManager.newTabFragment(1).
 */
public class OfficeHoursPoFragment extends BaseFragment {

    /**
     * Non-null between onAttach and onDetach only.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Must be inflated before initViews, which reads every child from it.
     */
    View rootView;
    ImageButton backButton;
    TableRow ylRow, koRow, ktRow, hkRow, ftRow;
    Drawable backDrawable;

    /**
     * Requires rootView to be set. The root is written to the shared AppState.currentView so
     * onDestroyView can later clear the background given here. The rows are looked up in a
     * different order from their field declaration, which has no effect because each lookup is
     * independent.
     */
    private void initViews() {
        getActivity().setTitle(getString(R.string.activity_title));

        AppState.currentView = rootView.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        backButton = (ImageButton) rootView.findViewById(R.id.appInfoOfficeHours_btnBack);
        backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);

        hkRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblPOHK);
        koRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblPOKO);
        ktRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblPOKT);
        ftRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblPOFT);
        ylRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblPOYL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.app_info_officehours_po, container, false);

        // A failure at any step stops the remaining listener setup but not the return of rootView,
        // so the screen may appear with some rows inactive.
        try {
            initViews();

            backButton = (ImageButton) rootView.findViewById(R.id.appInfoOfficeHours_btnBack);

            hkRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblPOHK);
            koRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblPOKO);
            ktRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblPOKT);
            ftRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblPOFT);
            ylRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblPOYL);

            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        replaceFragment(AppState.appManager.newTabFragment(1));
                }
            });

            // language setting: 0 selects the _EN page, 2 the _CN page, anything else the _ZH page
            hkRow.setOnClickListener(new View.OnClickListener() {
                // The setting is fetched on every tap. Example: setting 0 matches the first test
                // and yields OFFICE_ROP_HK_EN; setting 2 yields OFFICE_ROP_HK_CN; 1 or any other
                // value reaches the else branch and yields OFFICE_ROP_HK_ZH.
                public void onClick(View v) {
                    String pageFile;

                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0) {
                        pageFile = getResources().getString(R.string.OFFICE_ROP_HK_EN);
                    } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        pageFile = getResources().getString(R.string.OFFICE_ROP_HK_CN);
                    } else {
                        pageFile = getResources().getString(R.string.OFFICE_ROP_HK_ZH);
                    }
                    showPage(pageFile);
                }
            });

            koRow.setOnClickListener(new View.OnClickListener() {
                // Same choice as for the HK row, over the OFFICE_ROP_K_* strings; the KT, FTO and
                // YLO rows below follow it too.
                public void onClick(View v) {
                    String pageFile;

                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0) {
                        pageFile = getResources().getString(R.string.OFFICE_ROP_K_EN);
                    } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        pageFile = getResources().getString(R.string.OFFICE_ROP_K_CN);
                    } else {
                        pageFile = getResources().getString(R.string.OFFICE_ROP_K_ZH);
                    }
                    showPage(pageFile);
                }
            });

            ktRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String pageFile;

                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0) {
                        pageFile = getResources().getString(R.string.OFFICE_ROP_KT_EN);
                    } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        pageFile = getResources().getString(R.string.OFFICE_ROP_KT_CN);
                    } else {
                        pageFile = getResources().getString(R.string.OFFICE_ROP_KT_ZH);
                    }
                    showPage(pageFile);
                }
            });

            ftRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String pageFile;

                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0) {
                        pageFile = getResources().getString(R.string.OFFICE_ROP_FTO_EN);
                    } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        pageFile = getResources().getString(R.string.OFFICE_ROP_FTO_CN);
                    } else {
                        pageFile = getResources().getString(R.string.OFFICE_ROP_FTO_ZH);
                    }
                    showPage(pageFile);
                }
            });

            ylRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String pageFile;

                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0) {
                        pageFile = getResources().getString(R.string.OFFICE_ROP_YLO_EN);
                    } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        pageFile = getResources().getString(R.string.OFFICE_ROP_YLO_CN);
                    } else {
                        pageFile = getResources().getString(R.string.OFFICE_ROP_YLO_ZH);
                    }
                    showPage(pageFile);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // The tag "PO" marks entries from this screen in AppUtils.logError; only the exception
            // message is passed there.
            AppUtils.logError("PO", e.getMessage());
        }

        return rootView;
    }

    /**
     * Kept public and without parameters because Android uses it to re-create the fragment.
     */
    public OfficeHoursPoFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the interface fails at once with a
        // RuntimeException.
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
        // Clears the reference to the host so it is not kept after detaching.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus in touch mode is what lets the root view, and so the key listener below, receive
        // the Back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Replaced on each resume. Back is acted on only at ACTION_UP, and true is returned then
        // so the event goes no further; other keys and the key-down return false.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        replaceFragment(AppState.appManager.newTabFragment(1));
                        return true;
                    }
                }
                return false;
            }
        });

        // the language was changed elsewhere: reload
        if (!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())) {
            // The language codes are compared ignoring case; when they differ, appManager supplies
            // a new PO screen that replaces this one.
            replaceFragment(AppState.appManager.newOfficeHoursPoFragment());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the background of the view currently stored in AppState.currentView, which
        // initViews pointed at this layout's root.
        AppState.currentView.setBackgroundDrawable(null);
        // These calls are requests only; a collection is not guaranteed.
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Must be implemented by activities that contain this fragment.
     */
    public interface OnFragmentInteractionListener {
    }

}
