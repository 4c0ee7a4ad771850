/*
 * Shows a single button and, at creation, stores in eServicesUrl the e-services link string for
 * the current language: "en", "zh", or the CN string otherwise. The button's listener is built
 * with this activity, which holds that field.
 */
package hk.gov.valneren.mobileapp;

import android.os.Bundle;
import android.widget.Button;

public class AppInfo_EServices extends BaseActivity {
	Button eServicesButton;
	
	String eServicesUrl;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	
	    initViews();
	    bindListeners();
	}
	
	private void initViews() {
		setContentView(R.layout.app_info_eservices);
		setTitle(getString(R.string.app_name));
		
		eServicesButton = (Button)findViewById(R.id.appInfo_btnEServices);
		
		if (language.equalsIgnoreCase("en")) {
			eServicesUrl = getResources().getString(R.string.EServices_URL_EN);
		}
		else if (language.equalsIgnoreCase("zh")) {
			eServicesUrl = getResources().getString(R.string.EServices_URL_ZH);
		}
		else {
			eServicesUrl = getResources().getString(R.string.EServices_URL_CN);
		}
	}
	
	private void bindListeners() {
		eServicesButton.setOnClickListener(new AppInfoEServicesListener(this));
	}
}
