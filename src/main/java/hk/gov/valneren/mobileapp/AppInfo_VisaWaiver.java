/*
 * Shows a visa-waiver page with one link button and a back button. initViews inflates the layout,
 * applies the root background and back icon, and picks a language-specific URL into the url field.
 * setListeners attaches listeners that each receive this activity. When the language differs,
 * onResume redirects using com.getVisaWaiverIntent().
 */
package hk.gov.valneren.mobileapp;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class AppInfo_VisaWaiver extends BaseActivity{

	Button visaWaiverButton;
	
	ImageButton backButton;
	
	String url;
	
	Drawable backDrawable;
	
	private void initViews(){
		
		setContentView(R.layout.app_info_visawaiver);
		setTitle(getString(R.string.app_name));	
		rootLayout = (LinearLayout) findViewById(R.id.RootView);
		rootLayout.setBackgroundDrawable(rootBackground);
		
		visaWaiverButton = (Button) findViewById(R.id.appInfo_btnVisaWavier);
		
		backButton = (ImageButton) findViewById(R.id.appInfoVisaWaiver_btnBack);
		backDrawable = com.loadDrawable(R.drawable.btn_back);
		backButton.setBackgroundDrawable(backDrawable);
		
		// The comparison ignores case. "en" and "zh" get their own strings, and every other code,
		// whatever it is, falls back to the _CN URL.
		if (currentLanguage.equalsIgnoreCase("en")) {
			url = getResources().getString(R.string.VisaWaiver_URL_EN);
		} else if (currentLanguage.equalsIgnoreCase("zh")) {
			url = getResources().getString(R.string.VisaWaiver_URL_ZH);
		} else {
			url = getResources().getString(R.string.VisaWaiver_URL_CN);
		}
		
	}
	
	private void setListeners(){
		
		visaWaiverButton.setOnClickListener(new VisaWaiverButtonListener(this));
		backButton.setOnClickListener(new VisaWaiverBackListener(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Layout Views & Set Listeners
		initViews();
		setListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!currentLanguage.equalsIgnoreCase(com.getLanguage())){
			redirect(com.getVisaWaiverIntent());
		}
	}
}
