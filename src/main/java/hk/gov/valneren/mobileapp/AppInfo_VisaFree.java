/*
 * Shows a visa-free page with one link button and a back button. initViews builds the views and
 * stores a language-specific URL in the url field. setListeners then attaches listeners that each
 * receive this activity. When the language has changed, onResume redirects using the Intent
 * returned by com.getVisaFreeIntent() rather than building one here.
 */
package hk.gov.valneren.mobileapp;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class AppInfo_VisaFree extends BaseActivity{

	Button visaFreeButton;
	
	ImageButton backButton;
	
	String url;
	
	Drawable backDrawable;
	
	private void initViews(){
		
		setContentView(R.layout.app_info_visafree);
		setTitle(getString(R.string.app_name));	
		rootLayout = (LinearLayout) findViewById(R.id.RootView);
		rootLayout.setBackgroundDrawable(rootBackground);
		
		visaFreeButton = (Button) findViewById(R.id.appInfo_btnVisaFree);
		
		backButton = (ImageButton) findViewById(R.id.appInfoVisaFree_btnBack);
		backDrawable = com.loadDrawable(R.drawable.btn_back);
		backButton.setBackgroundDrawable(backDrawable);
		
		// The match ignores case: "en" and "zh" each pick their own string, and any other code
		// falls through to the _CN URL. A null currentLanguage would throw here.
		if (currentLanguage.equalsIgnoreCase("en")) {
			url = getResources().getString(R.string.VisaFree_URL_EN);
		} else if (currentLanguage.equalsIgnoreCase("zh")) {
			url = getResources().getString(R.string.VisaFree_URL_ZH);
		} else {
			url = getResources().getString(R.string.VisaFree_URL_CN);
		}
		
	}
	
	private void setListeners(){
		
		visaFreeButton.setOnClickListener(new VisaFreeButtonListener(this));
		backButton.setOnClickListener(new VisaFreeBackListener(this));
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
			redirect(com.getVisaFreeIntent());
		}
	}
}
