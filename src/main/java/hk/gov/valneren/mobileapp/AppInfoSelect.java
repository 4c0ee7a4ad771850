/*
 * Shows a menu screen of banner image buttons, each wired in bindListeners to its own listener
 * class, which is given this activity. initViews loads each banner drawable through AppUtils and
 * sets it as a button background, adjusts two captions, and clears AppState.firstRun.
 * bindListeners must run after initViews because it attaches to the buttons initViews looked up.
 * onResume rebuilds the screen through reloadActivity when the current language differs from the
 * stored language, and onDestroy detaches the banner backgrounds from their buttons.
 */
package hk.gov.valneren.mobileapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppInfoSelect extends BaseActivity {
	ImageButton homepageButton;
	ImageButton messageButton;
	ImageButton eServicesButton;
	ImageButton openingHoursButton;
	ImageButton visaFreeButton;
	ImageButton oneEightSixEightButton;
	ImageButton faqButton;
	ImageButton statusEnquiryButton;
	ImageButton backButton;
	ImageButton pressReleaseButton;
	ImageButton indianParButton;
	
	/**
	 * The drawables are kept in fields as well as set on the buttons. onDestroy clears the
	 * buttons' backgrounds, not these fields.
	 */
	Drawable homepageBanner;
	Drawable messageBanner;
	Drawable eServicesBanner;
	Drawable officeHoursBanner;
	Drawable visaFreeBanner;
	Drawable oneEightSixEightBanner;
	Drawable faqBanner;
	Drawable statusEnquiryBanner;
	Drawable backBanner;
	Drawable pressReleaseBanner;
	Drawable indianParBanner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    initViews();
	    bindListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The comparison ignores case. Unlike AppInfo, no extra is needed because this screen has
		// no selection to restore.
		if (!language.equalsIgnoreCase(AppUtils.getCurrentLanguage()) ){
			Intent myIntent = new Intent(this, AppInfoSelect.class);
			reloadActivity(myIntent);
		}
	}
	
	private void initViews(){
		// The layout must be set before any findViewById below, or each lookup returns null.
		setContentView(R.layout.app_info_select);
		
		setTitle(getString(R.string.app_name));
		
		rootView = (LinearLayout)findViewById(R.id.RootView);
		// rootView and rootBackground come from BaseActivity, as in the other screens.
		rootView.setBackgroundDrawable(rootBackground);
		
		homepageButton = (ImageButton)findViewById(R.id.appInfoSelect_btnHomepage);
		messageButton = (ImageButton)findViewById(R.id.appInfoSelect_btnMessageFromUs);
		eServicesButton = (ImageButton)findViewById(R.id.appInfoSelect_btnEServices);
		statusEnquiryButton = (ImageButton)findViewById(R.id.appInfoSelect_btnStatusEnquiry);
		openingHoursButton = (ImageButton)findViewById(R.id.appInfoSelect_btnOpeningHours);
		visaFreeButton = (ImageButton)findViewById(R.id.appInfoSelect_btnVisaFree);
		oneEightSixEightButton = (ImageButton)findViewById(R.id.appInfoSelect_btn1868);
		faqButton = (ImageButton)findViewById(R.id.appInfoSelect_btnFaq);
		pressReleaseButton = (ImageButton)findViewById(R.id.appInfoSelect_btnPressRelease);
		indianParButton = (ImageButton)findViewById(R.id.appInfoSelect_btnIndianPAR);
		
		backButton = (ImageButton)findViewById(R.id.appInfoSelect_btnBack);
		
		homepageBanner = AppUtils.loadDrawable(R.drawable.banner_app_info_homepage);
		messageBanner = AppUtils.loadDrawable(R.drawable.banner_app_info_messagefromus);
		eServicesBanner = AppUtils.loadDrawable(R.drawable.banner_app_info_eservices);
		statusEnquiryBanner = AppUtils.loadDrawable(R.drawable.banner_app_info_statusenquiry2);
		officeHoursBanner = AppUtils.loadDrawable(R.drawable.banner_app_info_officehours);
		visaFreeBanner = AppUtils.loadDrawable(R.drawable.banner_app_info_visafree);
		oneEightSixEightBanner = AppUtils.loadDrawable(R.drawable.banner_app_info_1868);
		faqBanner = AppUtils.loadDrawable(R.drawable.banner_app_info_faq);
		pressReleaseBanner = AppUtils.loadDrawable(R.drawable.banner_app_info_pressrelease);
		indianParBanner = AppUtils.loadDrawable(R.drawable.banner_app_info_indianpar);
		
		// This is the same back drawable the other screens load for their back buttons.
		backBanner = AppUtils.loadDrawable(R.drawable.btn_back);
		
		homepageButton.setBackgroundDrawable(homepageBanner);
		messageButton.setBackgroundDrawable(messageBanner);
		eServicesButton.setBackgroundDrawable(eServicesBanner);
		statusEnquiryButton.setBackgroundDrawable(statusEnquiryBanner);
		openingHoursButton.setBackgroundDrawable(officeHoursBanner);
		visaFreeButton.setBackgroundDrawable(visaFreeBanner);
		oneEightSixEightButton.setBackgroundDrawable(oneEightSixEightBanner);
		faqButton.setBackgroundDrawable(faqBanner);
		pressReleaseButton.setBackgroundDrawable(pressReleaseBanner);
		indianParButton.setBackgroundDrawable(indianParBanner);
		
		backButton.setBackgroundDrawable(backBanner);
		
		TextView txtVisaFree = (TextView)findViewById(R.id.appInfoSelect_txtVisaFree);
		// Appending a newline adds an empty line under the layout's caption text for this button.
		txtVisaFree.setText(txtVisaFree.getText() + "\n");
		
		TextView txtPressRelease = (TextView)findViewById(R.id.appInfoSelect_txtPressRelease);
		// Centring on both axes here replaces whatever gravity the layout gave this caption.
		txtPressRelease.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		TextView txtOpeningHours = (TextView)findViewById(R.id.appInfoSelect_txtOpeningHours);
		TextView txtStatusEnq = (TextView)findViewById(R.id.appInfoSelect_txtStatusEnquiry);
		TextView txtFaq = (TextView)findViewById(R.id.appInfoSelect_txtFaq);
		
		// This clears the shared flag every time the screen is built, so later readers of
		// AppState.firstRun see false.
		AppState.firstRun = false;
	}
	
	private void bindListeners(){
		// Each listener gets this activity, which it can use to start screens or finish this one.
		backButton.setOnClickListener(new AppInfoSelectBackListener(this));
		homepageButton.setOnClickListener(new AppInfoSelectHomepageListener(this));
		messageButton.setOnClickListener(new AppInfoSelectMessageListener(this));
		eServicesButton.setOnClickListener(new AppInfoSelectEServicesListener(this));
		openingHoursButton.setOnClickListener(new AppInfoSelectOpeningHoursListener(this));
		visaFreeButton.setOnClickListener(new AppInfoSelectVisaFreeListener(this));
		oneEightSixEightButton.setOnClickListener(new AppInfoSelect1868Listener(this));
		faqButton.setOnClickListener(new AppInfoSelectFaqListener(this));
		statusEnquiryButton.setOnClickListener(new AppInfoSelectStatusEnquiryListener(this));
		pressReleaseButton.setOnClickListener(new AppInfoSelectPressReleaseListener(this));
		indianParButton.setOnClickListener(new AppInfoSelectIndianParListener(this));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Setting each banner button's background to null drops that button's reference to its
		// drawable. The ten buttons cleared here are every button except the back button.
		homepageButton.setBackgroundDrawable(null);
		messageButton.setBackgroundDrawable(null);
		eServicesButton.setBackgroundDrawable(null);
		openingHoursButton.setBackgroundDrawable(null);
		visaFreeButton.setBackgroundDrawable(null);
		oneEightSixEightButton.setBackgroundDrawable(null);
		faqButton.setBackgroundDrawable(null);
		statusEnquiryButton.setBackgroundDrawable(null);
		pressReleaseButton.setBackgroundDrawable(null);
		indianParButton.setBackgroundDrawable(null);
	}
}
