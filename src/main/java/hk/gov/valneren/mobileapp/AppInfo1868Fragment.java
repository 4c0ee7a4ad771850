/*
 * Shows an information screen with a description text and six table rows, each of which opens a
 * web page through showPage from BaseFragment. onCreateView inflates the layout and calls
 * initViews, which finds the views and stores six page addresses picked by the app's language
 * setting. The row click handlers then read those fields. onResume sizes the description text from
 * the text-size setting, and swaps in tab fragment 3 when the stored language code no longer
 * matches the device language. The fragment also writes shared AppState: it records page 12 in
 * onCreate and clears the background of AppState.currentView in onDestroy.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

public class AppInfo1868Fragment extends BaseFragment {

	// Must be implemented by the hosting activity
	public interface AppInfo1868Listener {
	}

	/**
	 * Page addresses for the six rows, all written by one language branch of initViews and null
	 * until it runs; the click handlers read them at tap time.
	 */
	String assResMainlandUrl, assResOutsideUrl, chineseEmbassyUrl, outboundAlertUrl,
			outboundRegistrationUrl, outboundTipsUrl;
	View rootView;
	/**
	 * Looked up in initViews and again in onCreateView against the same rootView, so both lookups
	 * give the same rows.
	 */
	TableRow assResMainlandRow, assResOutsideRow, chineseEmbassyRow, outboundAlertRow,
			outboundRegistrationRow, outboundTipsRow;
	TextView descriptionView;
	/**
	 * Non-null only between onAttach and onDetach; the interface declares no methods, so nothing
	 * is called on it here.
	 */
	private AppInfo1868Listener listener;

	/**
	 * Maps the text-size setting to a style for the description: 0 gives small, 2 gives big, and
	 * any other value, such as 1 or an unexpected 5, falls through to middle. It needs
	 * descriptionView from initViews, so it runs from onResume, after onCreateView.
	 */
	private void applyFontSize() {
		int fontStyle = AppState.appManager.getTextsizeSetting(AppState.preferences);
		// SmallFont
		if (fontStyle == 0) {
			descriptionView.setTextAppearance(getContext(),
					R.style.SmallFontSizeForCPWTReminder);
		} else if (fontStyle == 2) {// BigFont
			descriptionView.setTextAppearance(getContext(),
					R.style.BigFontSizeForCPWTReminder);
		} else {// MiddleFont
			descriptionView.setTextAppearance(getContext(),
					R.style.MiddleFontSizeForCPWTReminder);
		}
	}

	/**
	 * Must run after rootView is inflated, because every lookup goes through it; it also resets
	 * the activity title each time the view is created.
	 */
	private void initViews() {
		getActivity().setTitle(getString(R.string.activity_title));

		assResMainlandRow = (TableRow) rootView.findViewById(R.id.appInfo_tblRow_1868AssResMainland);
		assResOutsideRow = (TableRow) rootView.findViewById(R.id.appInfo_tblRow_1868AssResOutside);
		chineseEmbassyRow = (TableRow) rootView.findViewById(R.id.appInfo_tblRow_1868ChineseEmbassy);
		outboundAlertRow = (TableRow) rootView.findViewById(R.id.appInfo_tblRow_1868OutboundTravelAlert);
		outboundRegistrationRow = (TableRow) rootView.findViewById(R.id.appInfo_tblRow_1868OutboundTravelRegistration);
		outboundTipsRow = (TableRow) rootView.findViewById(R.id.appInfo_tblRow_1868OutboundTravelTips);

		descriptionView = (TextView) rootView.findViewById(R.id.appInfo_txtView_1868Description);

		// 0 selects the EN pages, 1 the ZH pages, anything else the CN pages
		if (AppUtils.getLanguageSetting(getActivity(),AppState.preferences) == 0) {
			// Each branch assigns all six fields together, so the rows never mix pages of two
			// languages; a setting of 2 or -1, for example, lands in the CN branch.
			assResMainlandUrl = getResources().getString(R.string.ImmD1868_Resident_Mainland_URL_EN);
			assResOutsideUrl = getResources().getString(R.string.ImmD1868_Resident_Outside_ChineseTerritory_URL_EN);
			chineseEmbassyUrl = getResources().getString(R.string.ImmD1868_Chinese_Embassy_Office_URL_EN);
			outboundAlertUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Alert_URL_EN);
			outboundRegistrationUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Registration_URL_EN);
			outboundTipsUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Tips_URL_EN);
		}
		else if (AppUtils.getLanguageSetting(getActivity(),AppState.preferences) == 1) {
			assResMainlandUrl = getResources().getString(R.string.ImmD1868_Resident_Mainland_URL_ZH);
			assResOutsideUrl = getResources().getString(R.string.ImmD1868_Resident_Outside_ChineseTerritory_URL_ZH);
			chineseEmbassyUrl = getResources().getString(R.string.ImmD1868_Chinese_Embassy_Office_URL_ZH);
			outboundAlertUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Alert_URL_ZH);
			outboundRegistrationUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Registration_URL_ZH);
			outboundTipsUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Tips_URL_ZH);
		}
		else {
			assResMainlandUrl = getResources().getString(R.string.ImmD1868_Resident_Mainland_URL_CN);
			assResOutsideUrl = getResources().getString(R.string.ImmD1868_Resident_Outside_ChineseTerritory_URL_CN);
			chineseEmbassyUrl = getResources().getString(R.string.ImmD1868_Chinese_Embassy_Office_URL_CN);
			outboundAlertUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Alert_URL_CN);
			outboundRegistrationUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Registration_URL_CN);
			outboundTipsUrl = getResources().getString(R.string.ImmD1868_Outbound_Travel_Tips_URL_CN);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.app_info_1868, container, false);
		// Any exception from initViews or the listener wiring is caught below and the inflated
		// view is still returned, so rows wired before the failure work and later ones do nothing
		// when tapped.
		try {
			initViews();

			assResMainlandRow = (TableRow) rootView.findViewById(R.id.appInfo_tblRow_1868AssResMainland);
			assResOutsideRow = (TableRow) rootView.findViewById(R.id.appInfo_tblRow_1868AssResOutside);
			chineseEmbassyRow = (TableRow) rootView.findViewById(R.id.appInfo_tblRow_1868ChineseEmbassy);
			outboundAlertRow = (TableRow) rootView.findViewById(R.id.appInfo_tblRow_1868OutboundTravelAlert);
			outboundRegistrationRow = (TableRow) rootView.findViewById(R.id.appInfo_tblRow_1868OutboundTravelRegistration);
			outboundTipsRow = (TableRow) rootView.findViewById(R.id.appInfo_tblRow_1868OutboundTravelTips);

			// Each handler reads its URL field when tapped, not when registered, so it passes
			// whatever initViews stored.
			assResMainlandRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPage(assResMainlandUrl);
				}
			});

			assResOutsideRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPage(assResOutsideUrl);
				}
			});

			chineseEmbassyRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPage(chineseEmbassyUrl);
				}
			});

			outboundAlertRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPage(outboundAlertUrl);
				}
			});

			outboundRegistrationRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPage(outboundRegistrationUrl);
				}
			});

			outboundTipsRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPage(outboundTipsUrl);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Logged under the tag Info1868; getMessage() can be null for some exceptions.
			AppUtils.logError("Info1868", e.getMessage());
		}
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement AppInfo1868Listener, or attaching fails with a RuntimeException.
		// The reference is dropped again in onDetach().
		if (context instanceof AppInfo1868Listener) {
			listener = (AppInfo1868Listener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		// Records this screen as page 12 in shared state, before any view is built.
		AppState.currentInfoPage = 12;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the first, so a text-size setting changed elsewhere is
		// applied when the user returns.
		applyFontSize();

		// Comparison ignores case, so "en" and "EN" match; on a mismatch, tab fragment 3 from
		// appManager replaces this fragment through replaceFragment.
		if (!AppState.languageCode.equalsIgnoreCase(
				AppState.appManager.getDeviceLanguage())) {
			this.replaceFragment(AppState.appManager.newTabFragment(3));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// AppState.currentView is shared and must be non-null here. The two gc calls only ask the
		// runtime to collect garbage and guarantee nothing.
		AppState.currentView.setBackgroundDrawable(null);
		System.gc();
		Runtime.getRuntime().gc();
	}
}
