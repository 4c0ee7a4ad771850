/*
 * Shows five fixed information tabs in a FragmentTabHost inside a horizontal scroll view, each tab
 * hosting its own child fragment, and lets the user change tabs by tapping or by a horizontal
 * fling below the tab strip. onCreate reads the starting tab index, onCreateView builds the tabs
 * through initViews and setupTabs, and a tab-change listener plus a posted runnable keep the
 * selected tab scrolled into view. onFling moves currentTab with wrap-around bounded by lastTab.
 * The back button and the back key both reset AppState.currentInfoPage and replace this fragment
 * with the selection fragment, and onResume rebuilds it when the stored language no longer matches
 * the device language.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * The application information main <code>Fragment</code>
 * <br/>
 * Control Items:<br/>
 * 1. {@link TabWidget} <br/>
 * 2. {@link TabHost} <br/>
 * 3. {@link ImageButton} <br/>
 * <br/>
 * Features:<br/>
 * 1. load menu page <br/>
 * 2. support swipe-left and swipe-right for tab switching <br/>
 * <br/>
 */
public class AppInfoFragment extends BaseFragment implements GestureDetector.OnGestureListener {

    /**
     * This is set in onAttach and set back to null in onDetach().
     */
    private OnFragmentInteractionListener listener;

    /*
	 * Control Items
	 */
    ImageButton backButton;
    TabWidget tabWidget;
    FragmentTabHost tabHost;
    HorizontalScrollView scrollView;

    /*
	 * Global
	 */
    Drawable backDrawable;

    /**
     * Index of the selected tab; it is 0 unless the arguments supply one, and it is kept in step
     * by the tab-change listener and by onFling.
     */
    int currentTab;
    /**
     * Highest valid tab index; setupTabs sets it to -1 and adds one per tab added, so with all
     * five tabs it ends at 4.
     */
    int lastTab;
    /**
     * Reused buffer for getLocationOnScreen; element 1 receives the screen y of the tab content's
     * top edge.
     */
    int[] tabLocation = new int[2];

    FrameLayout tabContentView;

    /**
     * Created in initViews with this fragment as the listener, so swipes are handled only after
     * onCreateView has run.
     */
    private GestureDetector gestureDetector = null;

    View rootView;

    /**
     * Setup application information tabs
     * <br/>
     */
    private void setupTabs() {
        // Any failure while adding tabs is only logged, so the tabs added before it remain and
        // lastTab still matches the last of them.
        try {
            /** reset counter */
            lastTab = -1;
            /** setup tabLevelFragment via tabhost */
            tabHost = (FragmentTabHost) rootView.findViewById(R.id.appInfo_tabhost);
            // setup must run before any addTab call; child fragments are placed into the
            // android.R.id.tabcontent container.
            tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
            tabWidget = (TabWidget) rootView.findViewById(android.R.id.tabs);
            /** e-service */
            TextView label1 = new TextView(getActivity());
            // styleTextView applies the text, the tab background selector and the text style to
            // the new label, and the returned view becomes the tab indicator.
            TextView tab1 = AppState.appManager.styleTextView((getResources().getString(R.string.txtAppInfoTabSpecEServices)), R.drawable.selector_background_tabwidget, R.style.style_TabWidgetText, label1);
            // Each tab pairs a tag with the fragment class to create, with no arguments.
            tabHost.addTab(tabHost.newTabSpec("EServices").setIndicator(tab1), AppInfoEServicesFragment.class, null);
            lastTab++;
            /** office hour */
            TextView label2 = new TextView(getActivity());
            TextView tab2 = AppState.appManager.styleTextView((getResources().getString(R.string.txtAppInfoTabSpecOfficeHours)), R.drawable.selector_background_tabwidget, R.style.style_TabWidgetText, label2);
            tabHost.addTab(tabHost.newTabSpec("OfficeHours").setIndicator(tab2), OfficeHoursFragment.class, null);
            lastTab++;
            /** visa free */
            TextView label3 = new TextView(getActivity());
            TextView tab3 = AppState.appManager.styleTextView((getResources().getString(R.string.txtAppInfoTabSpecVisaFree)), R.drawable.selector_background_tabwidget, R.style.style_TabWidgetText, label3);
            tabHost.addTab(tabHost.newTabSpec("VisaFree").setIndicator(tab3), VisaInfoFragment.class, null);
            lastTab++;
            /** 1868 */
            TextView label4 = new TextView(getActivity());
            // Only this tab is given a separate spoken description, taken from its own string
            // resource.
            label4.setContentDescription(getResources().getString(R.string.voiceAppInfoTab1868));
            TextView tab4 = AppState.appManager.styleTextView((getResources().getString(R.string.txtAppInfoTabSpec1868)), R.drawable.selector_background_tabwidget, R.style.style_TabWidgetText, label4);
            tabHost.addTab(tabHost.newTabSpec("1868").setIndicator(tab4), AppInfo1868Fragment.class, null);
            lastTab++;
            /** faq */
            TextView label5 = new TextView(getActivity());
            TextView tab5 = AppState.appManager.styleTextView((getResources().getString(R.string.txtAppInfoTabSpecFaq)), R.drawable.selector_background_tabwidget, R.style.style_TabWidgetText, label5);
            tabHost.addTab(tabHost.newTabSpec("FAQs").setIndicator(tab5), AppInfoFaqsFragment.class, null);
            lastTab++;
        }catch (Exception e){
            e.printStackTrace();
            AppUtils.logError("[AppInfo] [setupTab]", e.toString());
        }
    }

    /**
     * Automatically focus on current tab
     * <br/>
     */
    private void scrollToCurrentTab() {
        // currentTab must be a valid child index here. The tab's x within the strip is then used as
        // the scroll offset.
        View tab = tabHost.getTabWidget().getChildTabViewAt(currentTab);
        // The tab's left edge within the strip becomes the scroll x; for example, a tab at x 300
        // scrolls the strip 300 pixels so that tab sits at the visible left edge.
        scrollView.scrollTo(tab.getLeft(), 0);
    }

    /**
     * Initializes the all views controlled on this screen
     * <br/>
     */
    private void initViews() {
        gestureDetector = new GestureDetector(getActivity(), this);
        getActivity().setTitle(getString(R.string.activity_title));
        // AppState.currentView is shared with other screens; onDestroy clears the background set
        // here.
        AppState.currentView = rootView.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);
        // This placeholder host is replaced in setupTabs by the host found in the inflated layout.
        tabHost = new FragmentTabHost(getActivity());
        scrollView = (HorizontalScrollView) rootView.findViewById(R.id.appInfo_horScrollView);
        backButton = (ImageButton) rootView.findViewById(R.id.appInfo_btnBack);
        backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);
        setupTabs();
    }

    /**
     * Initialize views etc onCreateView
     * <br/>
     * @param localLayoutInflater {@link LayoutInflater}
     * @param localContainer {@link ViewGroup}
     * @param savedInstanceState {@link Bundle}
     */
    @Override
    public View onCreateView(LayoutInflater localLayoutInflater, ViewGroup localContainer, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        rootView = localLayoutInflater.inflate(R.layout.app_info, localContainer, false);
        try {
            initViews();

            // Looks up the same button initViews already styled, then attaches the click handler.
            backButton = (ImageButton) rootView.findViewById(R.id.appInfo_btnBack);
            backButton.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resetting currentInfoPage before replacing the fragment matches what the
                    // back key does in onResume.
                    AppState.currentInfoPage = 0;
                    replaceFragment(AppState.appManager.newAppInfoSelectFragment());
                }
            });

            // Fetches the same host from the layout that setupTabs configured, so the listener
            // goes on the host that owns the tabs.
            tabHost = (FragmentTabHost) rootView.findViewById(R.id.appInfo_tabhost);
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    // Runs for taps and for setCurrentTab calls alike, so currentTab always
                    // follows the visible tab.
                    currentTab = tabHost.getCurrentTab();
                    View tab = tabHost.getTabWidget().getChildTabViewAt(currentTab);
                    scrollView.scrollTo(tab.getLeft(), 0);
                }
            });
            /** call on finish layout */
            rootView.post(new Runnable() {
                // Posted to run after layout, when getLeft returns the real tab position instead
                // of 0; this covers the initial scroll.
                @Override
                public void run() {
                    View tab = tabHost.getTabWidget().getChildTabViewAt(currentTab);
                    scrollView.scrollTo(tab.getLeft(), 0);
                }
            });
            // Selects the tab taken from the arguments in onCreate, or the first tab if none was
            // given.
            tabHost.setCurrentTab(currentTab);
        }
        catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("AppInfo", e.getMessage());
        }
        return rootView;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface, otherwise attaching throws and the fragment is
        // not shown.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Reads the tab to show from the arguments
     * <br/>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is absent, so the first tab is the default.
            currentTab = getArguments().getInt("TAB_ID_SET_ON");
        }
    }

    /**
     * Releases the listener
     * <br/>
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Releases the tab host
     * <br/>
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Anything that uses tabHost, such as onFling, must not run after the view is destroyed.
        tabHost = null;
    }

    /**
     * Declares no methods; it is used only for the type check in onAttach.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Feeds a touch event of the host activity to the swipe detector
     * <br/>
     */
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns whether the detector consumed the event, so the host can decide whether to pass
        // it on.
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Determine and go to new tab per swipe direction
     * <br/>
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean ifNeedScroll = false;
        tabContentView = tabHost.getTabContentView();
        tabContentView.getLocationOnScreen(tabLocation);
        // Flings that start at or above the top of the tab content, for example on the tab strip,
        // are ignored; with the content top at y 400, a fling starting at raw y 350 returns false.
        if (e1.getRawY() <= tabLocation[1]) {
            return false;
        }
        // Case 2 advances one tab and case 3 goes back one; any other result leaves the tab
        // unchanged and returns false.
        switch (AppState.appManager.getSwipeDirection(e1, e2, velocityX, velocityY)) {
            case 2:
                /* next tab */
                currentTab++;
                // Wraps forward: with lastTab 4, tab 4 goes to 5 and then back to 0.
                if (currentTab > lastTab) {
                    currentTab = 0;
                }
                ifNeedScroll = true;
                break;
            case 3:
                /* previous tab */
                currentTab--;
                // Wraps backward: tab 0 goes to -1 and then to lastTab, 4.
                if (currentTab < 0) {
                    currentTab = lastTab;
                }
                ifNeedScroll = true;
                break;
            default:
                break;
        }
        if (ifNeedScroll) {
            // setCurrentTab also fires the tab-change listener, which scrolls too; the direct
            // scroll repeats the same scroll offset.
            tabHost.setCurrentTab(currentTab);
            scrollToCurrentTab();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Handles the back key and reloads the tab when the language has changed
     * <br/>
     */
    @Override
    public void onResume() {
        super.onResume();
        // The view must be focusable and focused to receive key events from the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View displayedView, int keyCode, KeyEvent keyEvent) {
                switch( keyCode ) {
                    case KeyEvent.KEYCODE_BACK:
                        // Acts only when the key is released; the key-down event returns false and
                        // is left for other handlers.
                        if( keyEvent.getAction() == KeyEvent.ACTION_UP ) {
                            AppState.currentInfoPage = 0;
                            replaceFragment(AppState.appManager.newAppInfoSelectFragment());
                            return true;
                        }
                        return false;
                }
                return false;
            }
        });
        // If the language code saved at startup differs from the device language, the screen is
        // rebuilt on the same tab so that its text is reloaded.
        if (!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())) {
            replaceFragment(AppState.appManager.newTabFragment(currentTab));
        }
    }

    /**
     * Reset view and garbage collection
     * <br/>
     */
    @Override
    public void onDestroy() {
        /** call super class method */
        super.onDestroy();
        // Clears the shared root background that initViews set.
        AppState.currentView.setBackgroundDrawable(null);
        System.gc();
        Runtime.getRuntime().gc();
    }
}
