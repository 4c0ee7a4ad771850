/*
 * Hosts a five-tab screen where each tab runs its own activity inside a LocalActivityManager, and
 * a horizontal fling over the tab content moves to the next or previous tab, wrapping at either
 * end. onCreate builds the manager before initViews, because setupTabs hands it to TabHost.setup,
 * and the starting tab comes from the "TAB_ID_SET_ON" extra. The resume, pause and destroy
 * callbacks are forwarded to the manager so the embedded tab activities follow this one. Every
 * touch reaches the gesture detector through dispatchTouchEvent, and onFling updates currentTab,
 * selects it and scrolls the tab strip to it.
 */
package hk.gov.valneren.mobileapp;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

public class AppInfo extends BaseActivity implements GestureDetector.OnGestureListener {
	TabHost tabHost;
	HorizontalScrollView tabScroll;
	ImageButton backButton;
	FrameLayout tabContent;
	
	Drawable backIcon;
	
	LocalActivityManager activityManager;
	
	/**
	 * Index of the selected tab. It starts from the launching intent, onFling changes it, and it
	 * is passed back in the extra when the activity reloads.
	 */
	int currentTab;
	/**
	 * Highest valid tab index. setupTabs counts it up from -1 as each tab is added, so with five
	 * tabs it ends at 4.
	 */
	int lastTabIndex;
	/**
	 * getLocationOnScreen fills this with the tab content's screen x and y; onFling compares index
	 * 1 with the y where a fling starts.
	 */
	int[] tabContentLocation = new int[2];
	
	private GestureDetector gestureDetector = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	
	    activityManager = new LocalActivityManager(this, false);
	    // This must run before initViews, since setupTabs gives this manager to TabHost.setup.
	    // savedInstanceState lets the manager restore the embedded activities.
	    activityManager.dispatchCreate(savedInstanceState);
	    
	    initViews();
	    bindListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (activityManager != null) {
			activityManager.dispatchResume();
		}
		
		// Reload with the same tab when the language has changed
		if (!language.equalsIgnoreCase(AppUtils.getCurrentLanguage()) ){
			Intent myIntent = new Intent(this, AppInfo.class);
			// The reloaded instance reads this back in initViews, so the user stays on the same
			// tab.
			myIntent.putExtra("TAB_ID_SET_ON", currentTab);
			reloadActivity(myIntent);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(activityManager != null) {
			activityManager.dispatchPause(isFinishing());
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Child views get the event first through super, then the same event goes to the gesture
	 * detector. The detector's result is returned, so a fling is seen even when a child consumes
	 * the touch.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		
		// The detector is created in initViews, so this relies on onCreate having run.
		return gestureDetector.onTouchEvent(ev);
	}
	
	private void initViews() {
		// The launching intent must carry an extras bundle. getInt yields 0, the first tab, when
		// the key is absent from that bundle.
		currentTab = getIntent().getExtras().getInt("TAB_ID_SET_ON");
		
		gestureDetector = new GestureDetector(this, this);
		
		setContentView(R.layout.app_info);
		
		setTitle(getString(R.string.app_name));
		
		rootView = (LinearLayout)findViewById(R.id.RootView);
		// rootView and rootBackground come from BaseActivity.
		rootView.setBackgroundDrawable(rootBackground);
		
		tabHost = (TabHost)findViewById(R.id.appInfo_tabhost);
		tabScroll = (HorizontalScrollView)findViewById(R.id.appInfo_horScrollView);
		backButton = (ImageButton)findViewById(R.id.appInfo_btnBack);
		backIcon = AppUtils.loadDrawable(R.drawable.btn_back);
		backButton.setBackgroundDrawable(backIcon);
		
		// This runs last because it needs tabHost, which was looked up above.
		setupTabs();
	}
	
	private void bindListeners() {
		backButton.setOnClickListener(new AppInfoBackListener(this));
		tabHost.setOnTabChangedListener(new AppInfoTabChangeListener(this));
	}
	
	private void setupTabs() {
		// Starting at -1 means the five increments below leave it equal to the last index, 4.
		lastTabIndex = -1;
		
		// TabHost.setup needs the activity manager before tabs whose content is an Intent can be
		// added.
		tabHost.setup(activityManager);
		
		Intent tabIntent = new Intent().setClass(this, AppInfo_EServices.class);
		TextView txtEServices = new TextView(this);
		TextView myView = AppUtils.createTabIndicator(getResources().getString(R.string.txtAppInfoTabSpecEServices), R.drawable.selector_background_tabwidget, R.style.style_TabWidgetText, txtEServices);
		TabHost.TabSpec t1 = tabHost.newTabSpec("EServices").setIndicator(myView).setContent(tabIntent);
		tabHost.addTab(t1);
		lastTabIndex++;
		
		tabIntent = new Intent().setClass(this, AppInfo_OfficeHours.class);
		TextView txtOfficeHours = new TextView(this);
		myView = AppUtils.createTabIndicator(getResources().getString(R.string.txtAppInfoTabSpecOfficeHours), R.drawable.selector_background_tabwidget, R.style.style_TabWidgetText, txtOfficeHours);
		TabHost.TabSpec t2 = tabHost.newTabSpec("OfficeHours").setIndicator(myView).setContent(tabIntent);
		tabHost.addTab(t2);
		lastTabIndex++;
		
		tabIntent = new Intent().setClass(this, AppInfo_VisaInfo.class);
		TextView txtVisaFree = new TextView(this);
		myView = AppUtils.createTabIndicator(getResources().getString(R.string.txtAppInfoTabSpecVisaFree), R.drawable.selector_background_tabwidget, R.style.style_TabWidgetText, txtVisaFree);
		TabHost.TabSpec t3 = tabHost.newTabSpec("VisaFree").setIndicator(myView).setContent(tabIntent);
		tabHost.addTab(t3);
		lastTabIndex++;
		
		tabIntent = new Intent().setClass(this, AppInfo_1868.class);
		TextView txt1868 = new TextView(this);
		// Only this tab sets a content description, which gives screen readers a spoken label
		// apart from the visible tab text.
		txt1868.setContentDescription(getResources().getString(R.string.voiceAppInfoTab1868));
		myView = AppUtils.createTabIndicator(getResources().getString(R.string.txtAppInfoTabSpec1868), R.drawable.selector_background_tabwidget, R.style.style_TabWidgetText, txt1868);
		TabHost.TabSpec t4 = tabHost.newTabSpec("1868").setIndicator(myView).setContent(tabIntent);
		tabHost.addTab(t4);
		lastTabIndex++;
		
		tabIntent = new Intent().setClass(this, AppInfo_FAQs.class);
		TextView txtFaq = new TextView(this);
		myView = AppUtils.createTabIndicator(getResources().getString(R.string.txtAppInfoTabSpecFaq), R.drawable.selector_background_tabwidget, R.style.style_TabWidgetText, txtFaq);
		TabHost.TabSpec t5 = tabHost.newTabSpec("FAQs").setIndicator(myView).setContent(tabIntent);
		tabHost.addTab(t5);
		lastTabIndex++;
		
		// The starting tab is selected only after all five tabs exist.
		tabHost.setCurrentTab(currentTab);
	}
	
	/**
	 * Scrolls the tab strip to the current tab's position in it. Before layout the position reads
	 * as zero, so this is also called from onWindowFocusChanged.
	 */
	private void scrollToCurrentTab() {
        tabScroll.scrollTo(tabHost.getTabWidget().getChildTabViewAt(currentTab).getLeft(), 0);
    }
	
	/**
	 * The other gesture callbacks do nothing; only onFling acts on a gesture.
	 */
	public void onLongPress(MotionEvent e) {
	}
	
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int flingDirection;
		boolean changeTab;
		
		changeTab = false;
		tabContent = tabHost.getTabContentView();
		// The position is read on each fling because it depends on the current layout.
		tabContent.getLocationOnScreen(tabContentLocation);
		
		flingDirection = 0;
		
		// Only flings that start inside the tab content switch tabs
		if (e1.getRawY()>tabContentLocation[1]) {
			flingDirection = AppUtils.getFlingDirection(e1, e2, velocityX, velocityY);
			changeTab = true;
		}
		
		if(changeTab) {
			switch (flingDirection) {
				case 2: // Next tab
					// Example: a next fling on tab 4 makes currentTab 5, which is above
					// lastTabIndex 4, so it wraps to 0.
					currentTab++;
					if (currentTab>lastTabIndex) 
						currentTab = 0;
					
					changeTab = true;
					break;
					
				case 3: // Previous tab
					// Example: a previous fling on tab 0 makes currentTab -1, which wraps to
					// lastTabIndex, 4.
					currentTab--;
					if (currentTab<0) 
						currentTab = lastTabIndex;
					
					changeTab = true;
					break;
					
				// Any other value from getFlingDirection, including 0, leaves the tab unchanged.
				default:
					changeTab = false;
			}
			
			if (changeTab) {
				tabHost.setCurrentTab(currentTab);
				scrollToCurrentTab();
			}
		}
		
		// True only when the tab actually changed, which marks the fling as consumed.
		return changeTab;
	}

	public void onShowPress(MotionEvent e) {
		
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	        float distanceY) {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The tab activities go with this screen.
		if(activityManager != null) {
			// isFinishing tells the manager whether this destroy is final for the embedded
			// activities.
			activityManager.dispatchDestroy(isFinishing());
		}
		// These only request a collection; the runtime may ignore them.
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// By the time the window gains focus, layout has run, so getLeft gives the real offset.
		// This is how the strip reaches the starting tab, and it runs on losing focus too.
		scrollToCurrentTab();
	}
		
}
