/*
 * Shows a privacy-policy page with a link button and a back button. initViews inflates the layout,
 * applies the root background and back icon, and stores a language-specific URL in the url field.
 * setListeners attaches both listeners, each constructed with this activity. The settings menu
 * item opens AppSetting, and onResume redirects to this same class when the language has changed.
 */
package hk.gov.valneren.mobileapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

	public class AppNotices_Privacypolicy extends BaseActivity
	{
		Button privacyPolicyButton;
		
		ImageButton backButton;
		
		Drawable backDrawable;
		
		String url;
		
		private void initViews()
		{
			
			//Set Layout Views
			setContentView(R.layout.app_notices_privacypolicy);
			setTitle(getString(R.string.app_name));
			rootLayout = (LinearLayout) findViewById(R.id.RootView);
			rootLayout.setBackgroundDrawable(rootBackground);
			
			privacyPolicyButton = (Button) findViewById(R.id.appNotices_btnPrivacypolicy);
			
			backButton = (ImageButton) findViewById(R.id.appNotices_btnBack);
			backDrawable = com.loadDrawable(R.drawable.btn_back);
			backButton.setBackgroundDrawable(backDrawable);
			
			// The choice ignores case. "en" gives the _EN string and "zh" the _ZH one, and any
			// other code falls back to _CN, so url is always set once this block runs.
			if (currentLanguage.equalsIgnoreCase("en")) {
				url = getResources().getString(R.string.Privacypolicy_URL_EN);
			} else if (currentLanguage.equalsIgnoreCase("zh")) {
				url = getResources().getString(R.string.Privacypolicy_URL_ZH);
			} else {
				url = getResources().getString(R.string.Privacypolicy_URL_CN);
			}		
		}

		private void setListeners() {
			// Both buttons are assigned in initViews, which must run before this method.
			backButton.setOnClickListener(new PrivacyPolicyBackListener(this));
			privacyPolicyButton.setOnClickListener(new PrivacyPolicyButtonListener(this));
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			
			// Layout Views & Set Listeners
			initViews();
			setListeners();
		}
		
		@Override
		  public boolean onOptionsItemSelected(MenuItem item){
		    boolean result = false;
		    // Selecting menuSetting starts AppSetting via the application context and returns
		    // true. Other ids return whatever the superclass decides.
		    switch (item.getItemId()){
		    case R.id.menuSetting:
		      startActivity(new Intent(getApplicationContext(), AppSetting.class));
		      result = true;
		      break;
		    default:
		      result = super.onOptionsItemSelected(item);
		    }
		    return result;
		  }
		
		@Override
		protected void onResume() {
			super.onResume();
			// If the stored language no longer matches com.getLanguage(), ignoring case, redirect
			// receives an Intent for AppNotices_Privacypolicy.
			if (!currentLanguage.equalsIgnoreCase(com.getLanguage())) {
			redirect(new Intent(this, AppNotices_Privacypolicy.class));
			}
		}		
	}
