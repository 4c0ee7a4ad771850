/*
 * Shows a static about page whose only control is a back button. initViews inflates the layout,
 * applies the shared root background and loads the back icon through com. setListeners then
 * attaches a listener built with this activity. The options menu's settings item opens AppSetting,
 * and onResume redirects when the language no longer matches.
 */
package hk.gov.valneren.mobileapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class AppNotices_About extends BaseActivity
{
	ImageButton backButton;
	
	Drawable backDrawable;
	
	private void initViews()
	{
		//Set Layout Views
		setContentView(R.layout.app_notices_about);
		setTitle(getString(R.string.app_name));
		rootLayout = (LinearLayout) findViewById(R.id.RootView);
		rootLayout.setBackgroundDrawable(rootBackground);
		backButton = (ImageButton) findViewById(R.id.appNotices_btnBack);
		backDrawable = com.loadDrawable(R.drawable.btn_back);
		backButton.setBackgroundDrawable(backDrawable);
	}
	
	private void setListeners() {
		// backButton is assigned in initViews, so onCreate must call that method before this one.
		backButton.setOnClickListener(new AboutBackListener(this));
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
	    // menuSetting starts AppSetting from the application context and returns true to mark the
	    // item handled. Every other id goes to the superclass, whose result is returned.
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
		if(!currentLanguage.equalsIgnoreCase(com.getLanguage())){
			redirect(new Intent(this, AppNotices_About.class));
		}
	}
}
