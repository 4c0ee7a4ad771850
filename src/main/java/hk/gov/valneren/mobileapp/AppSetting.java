package hk.gov.valneren.mobileapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Settings screen for language, profile and reminder choices. Each choice is stored through
 * AppUtils as soon as it is picked; there is no separate save step. When opened with the
 * "FirstInitialization" extra set to true, it shows Start instead of Back.
 */
public class AppSetting extends BaseActivity {
	// Whether this Activity was opened in "FirstInitialization" mode.
	Boolean firstInitialization = false;

	Button startButton;
	ImageButton backButton;
	Drawable backDrawable;
	TableRow langRow;
	TableRow profileRow;
	TableRow reminderRow;
	TableRow aboutRow;
	TableRow disclaimerRow;
	TableRow privacyRow;
	TableRow copyrightRow;
	TextView langText;
	TextView profileText;
	TextView reminderText;

	// Attribute to store the selected language index to update the language
	// label. A unique number to represent the selected language. 0 for
	// English, 1 for Traditional Chinese, and 2 for Simplified Chinese.
	int langIndex;

	// Attribute to store the selected profile type to update the profile label.
	// Value 0 represents resident profile, and 1 represents visitor profile.
	int profileType;
	//1 stands for Reminder On
	int reminderSetting;

	// Resource Code
	String initialLangCode; // The language that was initially set.
	String langCode; // The language that was set.

	/**
	 * Reads the stored settings before inflating the layout, because the label updates below need
	 * langIndex, profileType and reminderSetting. initialLangCode keeps the language in effect on
	 * entry so applyChanges can compare against it.
	 */
	private void initViews() {
		langIndex = AppUtils.getLangIndex(context);
		initialLangCode = AppUtils.langCodeOf(langIndex);
		langCode = initialLangCode;

		profileType = AppUtils.getProfileType(context);
		reminderSetting = AppUtils.getReminderSetting(context);
		
		setContentView(R.layout.app_setting);
		setTitle(getString(R.string.app_name));
		rootView = (LinearLayout) findViewById(R.id.RootView);
		rootView.setBackgroundDrawable(backgroundDrawable);
		

		langRow = (TableRow) findViewById(R.id.appSetting_tblHeader1_content1_lang);
		registerForContextMenu(langRow);

		profileRow = (TableRow) findViewById(R.id.appSetting_tblHeader1_content2_profile);
		registerForContextMenu(profileRow);
		
		reminderRow = (TableRow) findViewById(R.id.appSetting_tblHeader1_content3_reminder);
		registerForContextMenu(reminderRow);
		reminderRow.setVisibility(View.GONE);
		aboutRow = (TableRow) findViewById(R.id.appSetting_tblHeader2_content1_about);
		disclaimerRow = (TableRow) findViewById(R.id.appSetting_tblHeader2_content2_disclaimer);
		privacyRow = (TableRow) findViewById(R.id.appSetting_tblHeader2_content3_privacypolicy);
		copyrightRow = (TableRow) findViewById(R.id.appSetting_tblHeader2_content4_copyright);

		langText = (TextView) findViewById(R.id.appSetting_language);
		updateLangLabel(langIndex);

		profileText = (TextView) findViewById(R.id.appSetting_profile);
		updateProfileLabel(profileType);

		reminderText = (TextView) findViewById(R.id.appSetting_reminder);
		updateReminderLabel(reminderSetting);

		// Back button must be initialized.
		// The button will only be visible when we are not in
		// "FirstInitialization" mode.
		backButton = (ImageButton) findViewById(R.id.appSetting_btnBack);
		backDrawable = AppUtils.loadDrawable(R.drawable.btn_back);
		backButton.setBackgroundDrawable(backDrawable);

		// Start button is visible only when we are in the first initialization
		// of this screen.
		startButton = (Button) findViewById(R.id.appSetting_btnStart);

		// No extras at all means a normal visit. A missing or false flag is treated the same way.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			// We are not in "FirstInitialization" mode.
			firstInitialization = false;
			backButton.setVisibility(View.VISIBLE);
			startButton.setVisibility(View.GONE);
		} else {
			firstInitialization = extras.getBoolean("FirstInitialization",
					false);
			if (firstInitialization) {
				// We are in "FirstInitialization" mode.
				// Show the "Start" Button.
				startButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.GONE);
			} else {
				// We are not in "FirstInitialization" mode.
				backButton.setVisibility(View.VISIBLE);
				startButton.setVisibility(View.GONE);
			}
		}
		
		AppState.pending = false;
	}

	/**
	 * Builds "<language title> (<language name>)". Any index outside 0 to 2 shows English.
	 */
	private void updateLangLabel(int langIndex) {
		// "(English)","(繁體中文)","(简体中文)"
		switch (this.langIndex) {
		case 0:
			// English
			langText.setText(getResources().getString(
					R.string.txtAppSettingLang)
					+ " ("
					+ getResources().getString(R.string.txtEng) + ")");
			break;
		case 1:
			// Traditional Chinese
			langText.setText(getResources().getString(
					R.string.txtAppSettingLang)
					+ " ("
					+ getResources().getString(R.string.txtChiTrad) + ")");
			break;
		case 2:
			// Simplified Chinese
			langText.setText(getResources().getString(
					R.string.txtAppSettingLang)
					+ " ("
					+ getResources().getString(R.string.txtChiSimp) + ")");
			break;
		default:
			// English
			langText.setText(getResources().getString(
					R.string.txtAppSettingLang)
					+ " ("
					+ getResources().getString(R.string.txtEng) + ")");
			break;
		}
	}

	private void setListeners() {
		langRow.setOnClickListener(new AppSettingLangClick(this));
		profileRow.setOnClickListener(new AppSettingProfileClick(this));
		reminderRow.setOnClickListener(new AppSettingReminderClick(this));
		aboutRow.setOnClickListener(new AppSettingAboutClick(this));
		disclaimerRow.setOnClickListener(new AppSettingDisclaimerClick(this));
		privacyRow.setOnClickListener(new AppSettingPrivacyClick(this));
		copyrightRow.setOnClickListener(new AppSettingCopyrightClick(this));
		startButton.setOnClickListener(new AppSettingStartClick(this));
		backButton.setOnClickListener(new AppSettingBackClick(this));
	}

	/**
	 * Any type other than 1 is shown as resident.
	 */
	private void updateProfileLabel(int profileType) {
		// Value 0 represents resident profile, and 1 represents visitor
		// profile.
		switch (profileType) {
		case 0:
			// Residents
			profileText.setText(getResources().getString(
					R.string.txtAppSettingProfile)
					+ " ("
					+ getResources().getString(R.string.txtProfileResident)
					+ ")");
			break;
		case 1:
			// Visitor
			profileText.setText(getResources().getString(
					R.string.txtAppSettingProfile)
					+ " ("
					+ getResources().getString(R.string.txtProfileVisitor)
					+ ")");
			break;
		default:
			// Residents
			profileText.setText(getResources().getString(
					R.string.txtAppSettingProfile)
					+ " ("
					+ getResources().getString(R.string.txtProfileResident)
					+ ")");
			break;
		}
	}

	// Activity Event
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initViews must run first, because setListeners attaches to the views it looks up.
		initViews();
		setListeners();
	}

	// Context Menu
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The stored language codes are "en", "zh" and "cn" for indexes 0, 1 and 2. For a language
		// choice, applyChanges may relaunch this screen. The label is still refreshed here for the
		// case where saveLanguage returns false.
		switch (item.getItemId()) {
		case R.id.contextMenu_english:
			langIndex = 0;
			langCode = "en";
			applyChanges();
			updateLangLabel(langIndex);
			return true;
		case R.id.contextMenu_chinTrad:
			langIndex = 1;
			langCode = "zh";
			applyChanges();
			updateLangLabel(langIndex);
			return true;
		case R.id.contextMenu_chinSimp:
			langIndex = 2;
			langCode = "cn";
			applyChanges();
			updateLangLabel(langIndex);
			return true;
		case R.id.contextMenu_resident:
			profileType = 0;
			saveProfile();
			updateProfileLabel(profileType);
			return true;
		case R.id.contextMenu_visitor:
			profileType = 1;
			saveProfile();
			updateProfileLabel(profileType);
			return true;
		case R.id.contextMenu_reminderOn:
			reminderSetting = 1;
			saveReminder();
			updateReminderLabel(reminderSetting);
			return true;
		case R.id.contextMenu_reminderOff:
			reminderSetting = 0;
			saveReminder();
			updateReminderLabel(reminderSetting);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();

		// Open right-context menu under different parent.
		if (v == langRow) {
			// Pass the parent language row's data to menu header.

			// Set the current option to be "checked".
			menu.setHeaderTitle(getResources()
					.getString(R.string.txtLangSet));
			inflater.inflate(R.menu.context_menu_setting_language, menu);
			// Menu positions do not follow langIndex. English is checked at position 2,
			// Traditional Chinese at 0 and Simplified Chinese at 1, matching the item order in the
			// language menu resource. Reordering that resource means changing this mapping too.
			// Unknown indexes check English.
			switch (langIndex) {
			case 0:
				menu.getItem(2).setChecked(true);
				break;
			case 1:
				menu.getItem(0).setChecked(true);
				break;
			case 2:
				menu.getItem(1).setChecked(true);
				break;
			default:
				menu.getItem(2).setChecked(true);
				break;
			}
		} else if (v == profileRow) {
			// Pass the parent profile row's data to menu header.
			menu.setHeaderTitle(getResources().getString(
					R.string.txtProfileSet));
			inflater.inflate(R.menu.context_menu_setting_profile, menu);

			// Value 0 represents resident profile, and 1 represents visitor
			// profile.
			switch (profileType) {
			// Positions follow the profile menu order, resident first and visitor second. Unknown
			// types check resident.
			case 0:
				menu.getItem(0).setChecked(true);
				break;
			case 1:
				menu.getItem(1).setChecked(true);
				break;
			default:
				menu.getItem(0).setChecked(true);
				break;
			}
		}
		else if (v == reminderRow) {
			// Pass the parent reminder row's data to menu header.
			menu.setHeaderTitle(getResources().getString(
					R.string.txtcpWaitTimeReminderTitle));
			inflater.inflate(R.menu.context_menu_setting_reminder, menu);

			// The reminder menu lists On before Off, so setting 1 checks position 0 and setting 0
			// checks position 1. Any other value checks On.
			switch (reminderSetting) {
			case 0:
				menu.getItem(1).setChecked(true);
				break;
			case 1:
				menu.getItem(0).setChecked(true);
				break;
			default:
				menu.getItem(0).setChecked(true);
				break;
			}
		}
	}

	// Back key for the device.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In first-run mode Back opens the home intent; otherwise it only closes this screen. Both
		// paths consume the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (firstInitialization) {
				openIntent(AppUtils.getHomeIntent());
			} else {
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removes every item each time the menu is prepared, so this screen shows no options-menu
		// entries.
		menu.clear();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Check for the language update.
		if (!currentLangCode.equalsIgnoreCase(AppUtils.getCurrentLangCode())) {
			// Once the language update is detected,
			// re-draw this page.
			Intent intent = new Intent(this, AppSetting.class);
			// Carry the first-run flag into the relaunch; otherwise the new instance would show
			// Back instead of Start.
			if (firstInitialization) {
				intent.putExtra("FirstInitialization", true);
			}
			openIntent(intent);
		}
	}

	/**
	 * Relaunches this screen only when saveLanguage returns true, so the layout is rebuilt in the
	 * new language. The first-run flag is carried over for the same reason as in onResume.
	 */
	private void applyChanges() {
		if (AppUtils.saveLanguage(context, initialLangCode, langCode,
				langIndex)) {
			Intent intent = new Intent(this, AppSetting.class);
			if (firstInitialization) {
				intent.putExtra("FirstInitialization", true);
			}
			openIntent(intent);
		}
	}
	
	/**
	 * Only 0 shows Off; every other value shows On.
	 */
	private void updateReminderLabel(int reminderSetting) {
		// Value 0 represents reminder off.
		
		switch (reminderSetting) {
		case 0:
			// Off
			reminderText.setText(getResources().getString(
					R.string.txtcpWaitTimeReminderTitle)
					+ " ("
					+ getResources().getString(R.string.txtOff) + ")");
			break;
		case 1:
			// On
			reminderText.setText(getResources().getString(
					R.string.txtcpWaitTimeReminderTitle)
					+ " ("
					+ getResources().getString(R.string.txtOn) + ")");
			break;
		default:
			// On
			reminderText.setText(getResources().getString(
					R.string.txtcpWaitTimeReminderTitle)
					+ " ("
					+ getResources().getString(R.string.txtOn) + ")");
			break;
		}
	}

	private void saveProfile() {
		AppUtils.storeProfileType(context, profileType);
	}
	
	private void saveReminder() {
		AppUtils.storeReminderSetting(context, reminderSetting);
	}
}
