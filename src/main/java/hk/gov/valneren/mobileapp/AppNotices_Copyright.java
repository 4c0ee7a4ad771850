package hk.gov.valneren.mobileapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.LinearLayout;

	public class AppNotices_Copyright extends BaseActivity
	{
		ImageButton backButton;
		Drawable backDrawable;
		
		private void initViews()
		{
			//Set Layout Views
			setContentView(R.layout.app_notices_copyright);
			setTitle(getString(R.string.app_name));
			rootLayout = (LinearLayout) findViewById(R.id.RootView);
			rootLayout.setBackgroundDrawable(rootBackground);
			
			backButton = (ImageButton) findViewById(R.id.appNotices_btnBack);
			backDrawable = com.loadDrawable(R.drawable.btn_back);
			backButton.setBackgroundDrawable(backDrawable);
		}
		
		private void setListeners() {
			// Relies on initViews having run first; a null backButton would throw here.
			backButton.setOnClickListener(new CopyrightBackListener(this));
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
		    // A settings selection opens AppSetting and reports true. Any other id defers to the
		    // superclass and returns its answer.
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
			// A case-insensitive mismatch with com.getLanguage() passes redirect an Intent for
			// AppNotices_Copyright; a match leaves the screen as it is.
			if(!currentLanguage.equalsIgnoreCase(com.getLanguage())){
				redirect(new Intent(this, AppNotices_Copyright.class));
			}
		}
	}
