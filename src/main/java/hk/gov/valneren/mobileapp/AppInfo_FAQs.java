/*
 * Shows a list of FAQ topics and gives each topic row its own click listener. onCreate calls
 * initViews before setClickListeners, and that order is required because every row field is null
 * until initViews finds it. initViews also picks one URL string per topic according to the
 * inherited language value. Those URLs are kept in package-visible fields next to the rows. Each
 * listener is built with this activity.
 */
package hk.gov.valneren.mobileapp;

import android.os.Bundle;
import android.widget.TableRow;

public class AppInfo_FAQs extends BaseActivity {
	
	/**
	 * The thirteen rows are package-visible and stay null until initViews runs. setClickListeners
	 * calls a method on every one of them, so it must not run first.
	 */
	TableRow topTenEnquiriesRow;
	TableRow visasRow;
	TableRow identityCardsRow;
	TableRow rightOfAbodeRow;
	TableRow travelDocumentsRow;
	TableRow chineseNationalityRow;
	TableRow birthsAndDeathsRegistrationRow;
	TableRow marriageRegistrationRow;
	TableRow immigrationClearanceRow;
	TableRow onlineServicesRow;
	TableRow enforcementRow;
	TableRow eChannelForVisitorsRow;
	TableRow othersRow;
	
	/**
	 * There is one URL field per row. Each branch of the language test assigns all thirteen, so
	 * none is left null after initViews.
	 */
	String topTenEnquiriesUrl;
	String visasUrl;
	String identityCardsUrl;
	String rightOfAbodeUrl;
	String travelDocumentsUrl;
	String chineseNationalityUrl;
	String birthsAndDeathsRegistrationUrl;
	String marriageRegistrationUrl;
	String immigrationClearanceUrl;
	String onlineServicesUrl;
	String enforcementUrl;
	String eChannelForVisitorsUrl;
	String othersUrl;
	
	/**
	 * setContentView must come first here, because findViewById only finds views in a layout that
	 * has already been inflated.
	 */
	private void initViews(){
		setContentView(R.layout.app_info_faqs);
		setTitle(getString(R.string.app_name));	
		
		// If an id is missing from the inflated layout, findViewById returns null, and the
		// matching setOnClickListener call in setClickListeners throws.
		topTenEnquiriesRow = (TableRow) findViewById(R.id.appInfoFaqs_tblTopTenEnquiries);
		visasRow = (TableRow) findViewById(R.id.appInfoFaqs_tblVisas);
		identityCardsRow = (TableRow) findViewById(R.id.appInfoFaqs_tblIdentityCards);
		rightOfAbodeRow = (TableRow) findViewById(R.id.appInfoFaqs_tblRightofAbode);
		travelDocumentsRow = (TableRow) findViewById(R.id.appInfoFaqs_tblTravelDocuments);
		chineseNationalityRow = (TableRow) findViewById(R.id.appInfoFaqs_tblChineseNationality);
		birthsAndDeathsRegistrationRow = (TableRow) findViewById(R.id.appInfoFaqs_tblBirthsandDeathsRegistration);
		marriageRegistrationRow = (TableRow) findViewById(R.id.appInfoFaqs_tblMarriageRegistration);
		immigrationClearanceRow = (TableRow) findViewById(R.id.appInfoFaqs_tblImmigrationClearance);
		onlineServicesRow = (TableRow) findViewById(R.id.appInfoFaqs_tblOnlineServices);
		enforcementRow = (TableRow) findViewById(R.id.appInfoFaqs_tblEnforcement);
		eChannelForVisitorsRow = (TableRow) findViewById(R.id.appInfoFaqs_tblEChannelforVisitors);
		othersRow = (TableRow) findViewById(R.id.appInfoFaqs_tblOthers);
		
		// set URL
		if (language.equalsIgnoreCase("en")) {
			// The test ignores case, so "EN" or "En" also selects the English strings. The
			// inherited language field must be non-null, because equalsIgnoreCase is called on it.
			topTenEnquiriesUrl = getResources().getString(R.string.Faqs_TopTenEnquiries_URL_EN);
			visasUrl = getResources().getString(R.string.Faqs_Visas_URL_EN);
			identityCardsUrl = getResources().getString(R.string.Faqs_IdentityCards_URL_EN);
			rightOfAbodeUrl = getResources().getString(R.string.Faqs_RightofAbode_URL_EN);
			travelDocumentsUrl = getResources().getString(R.string.Faqs_TravelDocuments_URL_EN);
			chineseNationalityUrl = getResources().getString(R.string.Faqs_ChineseNationality_URL_EN);
			birthsAndDeathsRegistrationUrl = getResources().getString(R.string.Faqs_BirthsandDeathsRegistration_URL_EN);
			marriageRegistrationUrl = getResources().getString(R.string.Faqs_MarriageRegistration_URL_EN);
			immigrationClearanceUrl = getResources().getString(R.string.Faqs_ImmigrationClearance_URL_EN);
			onlineServicesUrl = getResources().getString(R.string.Faqs_OnlineServices_URL_EN);
			enforcementUrl = getResources().getString(R.string.Faqs_Enforcement_URL_EN);
			eChannelForVisitorsUrl = getResources().getString(R.string.Faqs_EChannelforVisitors_URL_EN);
			othersUrl = getResources().getString(R.string.Faqs_Others_URL_EN);
		}
		else if (language.equalsIgnoreCase("zh")) {
			topTenEnquiriesUrl = getResources().getString(R.string.Faqs_TopTenEnquiries_URL_ZH);
			visasUrl = getResources().getString(R.string.Faqs_Visas_URL_ZH);
			identityCardsUrl = getResources().getString(R.string.Faqs_IdentityCards_URL_ZH);
			rightOfAbodeUrl = getResources().getString(R.string.Faqs_RightofAbode_URL_ZH);
			travelDocumentsUrl = getResources().getString(R.string.Faqs_TravelDocuments_URL_ZH);
			chineseNationalityUrl = getResources().getString(R.string.Faqs_ChineseNationality_URL_ZH);
			birthsAndDeathsRegistrationUrl = getResources().getString(R.string.Faqs_BirthsandDeathsRegistration_URL_ZH);
			marriageRegistrationUrl = getResources().getString(R.string.Faqs_MarriageRegistration_URL_ZH);
			immigrationClearanceUrl = getResources().getString(R.string.Faqs_ImmigrationClearance_URL_ZH);
			onlineServicesUrl = getResources().getString(R.string.Faqs_OnlineServices_URL_ZH);
			enforcementUrl = getResources().getString(R.string.Faqs_Enforcement_URL_ZH);
			eChannelForVisitorsUrl = getResources().getString(R.string.Faqs_EChannelforVisitors_URL_ZH);
			othersUrl = getResources().getString(R.string.Faqs_Others_URL_ZH);
		}
		else {
			// Any language value other than "en" or "zh", in any case, falls through to the CN
			// strings.
			topTenEnquiriesUrl = getResources().getString(R.string.Faqs_TopTenEnquiries_URL_CN);
			visasUrl = getResources().getString(R.string.Faqs_Visas_URL_CN);
			identityCardsUrl = getResources().getString(R.string.Faqs_IdentityCards_URL_CN);
			rightOfAbodeUrl = getResources().getString(R.string.Faqs_RightofAbode_URL_CN);
			travelDocumentsUrl = getResources().getString(R.string.Faqs_TravelDocuments_URL_CN);
			chineseNationalityUrl = getResources().getString(R.string.Faqs_ChineseNationality_URL_CN);
			birthsAndDeathsRegistrationUrl = getResources().getString(R.string.Faqs_BirthsandDeathsRegistration_URL_CN);
			marriageRegistrationUrl = getResources().getString(R.string.Faqs_MarriageRegistration_URL_CN);
			immigrationClearanceUrl = getResources().getString(R.string.Faqs_ImmigrationClearance_URL_CN);
			onlineServicesUrl = getResources().getString(R.string.Faqs_OnlineServices_URL_CN);
			enforcementUrl = getResources().getString(R.string.Faqs_Enforcement_URL_CN);
			eChannelForVisitorsUrl = getResources().getString(R.string.Faqs_EChannelforVisitors_URL_CN);
			othersUrl = getResources().getString(R.string.Faqs_Others_URL_CN);
		}
	}
	
	/**
	 * Each row gets a separate listener object built with this activity. No listener object is
	 * shared between rows.
	 */
	private void setClickListeners() {

		topTenEnquiriesRow.setOnClickListener(new TopTenEnquiriesListener(this));
		visasRow.setOnClickListener(new VisasListener(this));
		identityCardsRow.setOnClickListener(new IdentityCardsListener(this));
		rightOfAbodeRow.setOnClickListener(new RightOfAbodeListener(this));
		travelDocumentsRow.setOnClickListener(new TravelDocumentsListener(this));
		chineseNationalityRow.setOnClickListener(new ChineseNationalityListener(this));
		birthsAndDeathsRegistrationRow.setOnClickListener(new BirthsAndDeathsRegistrationListener(this));
		marriageRegistrationRow.setOnClickListener(new MarriageRegistrationListener(this));
		immigrationClearanceRow.setOnClickListener(new ImmigrationClearanceListener(this));
		onlineServicesRow.setOnClickListener(new OnlineServicesListener(this));
		enforcementRow.setOnClickListener(new EnforcementListener(this));
		eChannelForVisitorsRow.setOnClickListener(new EChannelForVisitorsListener(this));
		othersRow.setOnClickListener(new OthersListener(this));
		
	}
	
	/**
	 * Unlike the office-hours sub-screens, this class does not override onResume, so a language
	 * change does not reload the screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initViews();
		setClickListeners();

	}

}
