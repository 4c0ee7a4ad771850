/*
 * Shows a table of six office rows from the app_info_officehours_mr layout, and a tap on any row
 * hands a language-specific string resource to showPage. onCreateView inflates the layout and
 * calls initViews, which sets the title, records the root in the shared AppState.currentView with
 * the default background, and finds the back button and rows; the click listeners are then
 * attached. onResume makes the root focusable so a key listener can catch Back, and swaps in a new
 * instance when AppState.languageCode no longer matches the device language. onDestroyView later
 * removes the background from the view held in AppState.currentView.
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
public class OfficeHoursMrFragment extends BaseFragment {

    /**
     * Assigned in onAttach from the host context and set to null in onDetach, so it holds a value
     * only while the fragment is attached.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Assigned in onCreateView before initViews runs; every child lookup in this class goes
     * through it.
     */
    View rootView;
    ImageButton backButton;
    TableRow admRow, ctrRow, cotRow, tstRow, stRow, tmRow;
    Drawable backDrawable;

    /**
     * Must run only after rootView is inflated, since each findViewById call goes through it.
     * Writing the root into the static AppState.currentView is what lets onDestroyView find the
     * same view again to clear its background. The back button's drawable is loaded through
     * appManager rather than taken from the layout.
     */
    private void initViews() {
        getActivity().setTitle(getString(R.string.activity_title));

        AppState.currentView = rootView.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        backButton = (ImageButton) rootView.findViewById(R.id.appInfoOfficeHours_btnBack);
        backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);

        admRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblMRADM);
        ctrRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblMRCTR);
        cotRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblMRCOT);
        tstRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblMRTST);
        stRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblMRST);
        tmRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblMRTM);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing false leaves adding the view to the container to the fragment manager; with true
        // the returned view would already have a parent.
        rootView = inflater.inflate(R.layout.app_info_officehours_mr, container, false);

        // If any step throws, for example a row id not found so findViewById returns null and
        // setOnClickListener fails, the rest of the setup is skipped, but rootView is still
        // returned and the screen shows with only the listeners attached before the failure.
        try {
            initViews();

            backButton = (ImageButton) rootView.findViewById(R.id.appInfoOfficeHours_btnBack);

            admRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblMRADM);
            ctrRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblMRCTR);
            cotRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblMRCOT);
            tstRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblMRTST);
            stRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblMRST);
            tmRow = (TableRow) rootView.findViewById(R.id.appInfoOfficeHours_tblMRTM);

            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        replaceFragment(AppState.appManager.newTabFragment(1));
                }
            });

            // language setting: 0 selects the _EN page, 2 the _CN page, anything else the _ZH page
            admRow.setOnClickListener(new View.OnClickListener() {
                // The setting is read on each tap, not once at creation, so a change made after
                // the view was built still picks the matching page. Example: setting 2 fails the
                // == 0 test, passes the == 2 test and yields OFFICE_MR_MRR_CN; setting 1 or 3
                // falls through to OFFICE_MR_MRR_ZH.
                public void onClick(View v) {
                    String pageFile;

                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0) {
                        pageFile = getResources().getString(R.string.OFFICE_MR_MRR_EN);
                    } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        pageFile = getResources().getString(R.string.OFFICE_MR_MRR_CN);
                    } else {
                        pageFile = getResources().getString(R.string.OFFICE_MR_MRR_ZH);
                    }
                    // showPage gets the text of the string resource, not its resource id.
                    showPage(pageFile);
                }
            });

            ctrRow.setOnClickListener(new View.OnClickListener() {
                // The same three-way choice as the row above, over the OFFICE_MR_CHR_* strings;
                // the remaining rows repeat it with their own string families.
                public void onClick(View v) {
                    String pageFile;

                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0) {
                        pageFile = getResources().getString(R.string.OFFICE_MR_CHR_EN);
                    } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        pageFile = getResources().getString(R.string.OFFICE_MR_CHR_CN);
                    } else {
                        pageFile = getResources().getString(R.string.OFFICE_MR_CHR_ZH);
                    }
                    showPage(pageFile);
                }
            });

            cotRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String pageFile;

                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0) {
                        pageFile = getResources().getString(R.string.OFFICE_MR_CTDR_EN);
                    } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        pageFile = getResources().getString(R.string.OFFICE_MR_CTDR_CN);
                    } else {
                        pageFile = getResources().getString(R.string.OFFICE_MR_CTDR_ZH);
                    }
                    showPage(pageFile);
                }
            });

            tstRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String pageFile;

                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0) {
                        pageFile = getResources().getString(R.string.OFFICE_MR_TSTR_EN);
                    } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        pageFile = getResources().getString(R.string.OFFICE_MR_TSTR_CN);
                    } else {
                        pageFile = getResources().getString(R.string.OFFICE_MR_TSTR_ZH);
                    }
                    showPage(pageFile);
                }
            });

            stRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String pageFile;

                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0) {
                        pageFile = getResources().getString(R.string.OFFICE_MR_STMR_EN);
                    } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        pageFile = getResources().getString(R.string.OFFICE_MR_STMR_CN);
                    } else {
                        pageFile = getResources().getString(R.string.OFFICE_MR_STMR_ZH);
                    }
                    showPage(pageFile);
                }
            });

            tmRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String pageFile;

                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0) {
                        pageFile = getResources().getString(R.string.OFFICE_MR_TMR_EN);
                    } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        pageFile = getResources().getString(R.string.OFFICE_MR_TMR_CN);
                    } else {
                        pageFile = getResources().getString(R.string.OFFICE_MR_TMR_ZH);
                    }
                    showPage(pageFile);
                }
            });

        } catch (Exception e) {
            // Only the message goes to AppUtils.logError, tagged "MR" so that entries from this
            // screen can be told apart from the PO and RO screens.
            e.printStackTrace();
            AppUtils.logError("MR", e.getMessage());
        }


        return rootView;
    }

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must stay
     * and take no parameters.
     */
    public OfficeHoursMrFragment() {
    }

    @Override
    public void onAttach(Context context) {
        // The host must implement OnFragmentInteractionListener; otherwise attaching throws a
        // RuntimeException naming the context, before onCreate or onCreateView run.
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
        getArguments();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding on to the activity.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root must be focusable in touch mode and hold focus, or the OnKeyListener set below
        // receives no key events on a touch device.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // A new listener is set on each resume, replacing the earlier one. Only the key-up of Back
        // is consumed; its key-down returns false and passes on, so one press causes one
        // replacement.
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
            // equalsIgnoreCase treats "en" and "EN" as equal, so only a real difference in
            // language triggers the swap to a new instance from appManager.
            replaceFragment(AppState.appManager.newOfficeHoursMrFragment());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Acts on whatever view AppState.currentView holds now; initViews set it to this layout's
        // root, so the default drawable is detached from this view unless another screen has since
        // replaced the reference.
        AppState.currentView.setBackgroundDrawable(null);
        // Both calls only request a collection; the runtime may choose not to run one.
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Must be implemented by activities that contain this fragment.
     */
    public interface OnFragmentInteractionListener {
    }

}
