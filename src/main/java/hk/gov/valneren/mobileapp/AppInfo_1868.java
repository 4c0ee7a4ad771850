/*
 * Shows a table of six clickable rows and, at creation, picks one link string from resources per
 * row according to the current language. initViews chooses the English strings for "en", the zh
 * strings for "zh" and the CN strings for any other value, and stores them in package-visible
 * fields. bindListeners then gives each row a listener built with this activity, which holds those
 * fields. initViews must run first because bindListeners attaches to the rows it looked up. There
 * is no onResume language check here; the host AppInfo reloads itself on a language change, which
 * recreates this tab.
 */
package hk.gov.valneren.mobileapp;

import android.os.Bundle;
import android.widget.TableRow;

public class AppInfo_1868 extends BaseActivity {
	TableRow mainlandRow;
	TableRow outsideRow;
	TableRow embassyRow;
	TableRow alertRow;
	TableRow tipsRow;
	TableRow registrationRow;
	
	/**
	 * These stay null until initViews runs, and each is set once, from the branch matching the
	 * language.
	 */
	String mainlandUrl;
	String outsideUrl;
	String embassyUrl;
	String alertUrl;
	String tipsUrl;
	String registrationUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	
	    initViews();
	    bindListeners();
	}
	
	private void initViews() {
		setContentView(R.layout.app_info_1868);
		setTitle(getString(R.string.app_name));
		
		// Lookups run after setContentView; a row id missing from app_info_1868 would leave its
		// field null and make bindListeners throw.
		mainlandRow = (TableRow)findViewById(R.id.appInfo_tblRow_1868AssResMainland);
		outsideRow = (TableRow)findViewById(R.id.appInfo_tblRow_1868AssResOutside);
		embassyRow = (TableRow)findViewById(R.id.appInfo_tblRow_1868ChineseEmbassy);
		alertRow = (TableRow)findViewById(R.id.appInfo_tblRow_1868OutboundTravelAlert);
		registrationRow = (TableRow)findViewById(R.id.appInfo_tblRow_1868OutboundTravelRegistration);
		tipsRow = (TableRow)findViewById(R.id.appInfo_tblRow_1868OutboundTravelTips);
		
		// The match ignores case, so "EN" also selects the English strings.
		if (language.equalsIgnoreCase("en")) {
			mainlandUrl = getResources().getString(R.string.ImmD1868_Resident_Mainland_URL_EN);
			outsideUrl = getResources().getString(R.string.ImmD1868_Resident_Outside_ChineseTerritory_URL_EN);
			embassyUrl = getResources().getString(R.string.ImmD1868_Chinese_Embassy_Office_URL_EN);
			alertUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Alert_URL_EN);
			registrationUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Registration_URL_EN);
			tipsUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Tips_URL_EN);
		}
		else if (language.equalsIgnoreCase("zh")) {
			mainlandUrl = getResources().getString(R.string.ImmD1868_Resident_Mainland_URL_ZH);
			outsideUrl = getResources().getString(R.string.ImmD1868_Resident_Outside_ChineseTerritory_URL_ZH);
			embassyUrl = getResources().getString(R.string.ImmD1868_Chinese_Embassy_Office_URL_ZH);
			alertUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Alert_URL_ZH);
			registrationUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Registration_URL_ZH);
			tipsUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Tips_URL_ZH);
		}
		else {
			mainlandUrl = getResources().getString(R.string.ImmD1868_Resident_Mainland_URL_CN);
			outsideUrl = getResources().getString(R.string.ImmD1868_Resident_Outside_ChineseTerritory_URL_CN);
			embassyUrl = getResources().getString(R.string.ImmD1868_Chinese_Embassy_Office_URL_CN);
			alertUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Alert_URL_CN);
			registrationUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Registration_URL_CN);
			tipsUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Tips_URL_CN);
		}
	}
	
	private void bindListeners() {
		// Each row gets its own listener class, so rows map to links by class rather than through
		// a shared listener.
		mainlandRow.setOnClickListener(new AppInfo1868MainlandListener(this));
		outsideRow.setOnClickListener(new AppInfo1868OutsideListener(this));
		embassyRow.setOnClickListener(new AppInfo1868EmbassyListener(this));
		alertRow.setOnClickListener(new AppInfo1868AlertListener(this));
		registrationRow.setOnClickListener(new AppInfo1868RegistrationListener(this));
		tipsRow.setOnClickListener(new AppInfo1868TipsListener(this));
	}

}
