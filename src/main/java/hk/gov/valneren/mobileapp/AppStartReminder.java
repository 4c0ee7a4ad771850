/*
 * Shows a start-up reminder screen with a continue button, or skips it. When the stored reminder
 * setting is 0, onCreate opens the main screen and finishes at once; otherwise the screen stays
 * until the continue handler runs. On resume, a change in the app language reopens this screen so
 * its text is drawn again.
 */
package hk.gov.valneren.mobileapp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppStartReminder extends BaseActivity {

	Button continueButton;
	TextView reminderText;

	private void initViews() {
		setContentView(R.layout.app_start_reminder);
		setTitle(getString(R.string.app_name));
		rootView = (LinearLayout) findViewById(R.id.RootView);
		rootView.setBackgroundDrawable(backgroundDrawable);
		continueButton = (Button) findViewById(R.id.appStartReminder_btnContinue);
		reminderText = (TextView) findViewById(R.id.appStartReminder_txtView_Reminder);
		getWindowManager().getDefaultDisplay().getWidth();
	}

	private void setListeners() {
		continueButton.setOnClickListener(new AppStartReminderContinueClick(
				this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views and listener are set up before the setting is checked, so the layout is built
		// even when the screen is skipped straight away.
		initViews();
		setListeners();

		if (AppUtils.getReminderSetting(context) == 0) {
			//If Reminder Setting is Off, Skip AppStartReminder
			startActivity(AppUtils.getMainIntent(context));
			this.finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Check for the language update.
		if (!currentLangCode.equalsIgnoreCase(AppUtils.getCurrentLangCode())) {
			// Once the language update is detected,
			// re-draw this page.
			openIntent(new Intent(this, AppStartReminder.class));
		}

	}
}
