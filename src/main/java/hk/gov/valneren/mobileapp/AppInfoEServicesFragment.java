/*
 * Shows a description text and one button that opens a single e-services page through showPage
 * from BaseFragment. onCreateView inflates the layout and calls initViews, which finds the views
 * and picks the page address by the language setting. The button handler reads that field when
 * tapped. onResume sets the description text size and switches to tab fragment 0 when the language
 * code no longer matches the device language. The fragment marks itself as page 1 in shared
 * AppState.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class AppInfoEServicesFragment extends BaseFragment {

	// Must be implemented by the hosting activity
	public interface AppInfoEServicesListener {
	}

	String eServicesUrl;
	View rootView;
	Button eServicesButton;
	TextView descriptionView;
	private AppInfoEServicesListener listener;

	/**
	 * Setting 0 gives the small style, 2 the big one, and any other value the middle one;
	 * descriptionView must already be set by initViews.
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

	private void initViews() {
		getActivity().setTitle(getString(R.string.activity_title));

		eServicesButton = (Button) rootView.findViewById(R.id.appInfo_btnEServices);

		descriptionView = (TextView) rootView.findViewById(R.id.appInfo_txtView_EServicesDescription1);
		
		// 0 selects the EN page, 1 the ZH page, anything else the CN page
		if (AppUtils.getLanguageSetting(getActivity(),AppState.preferences) == 0)
			eServicesUrl = getResources().getString(R.string.EServices_URL_EN);
		else if (AppUtils.getLanguageSetting(getActivity(),AppState.preferences) == 1)
			eServicesUrl = getResources().getString(R.string.EServices_URL_ZH);
		else
			eServicesUrl = getResources().getString(R.string.EServices_URL_CN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.app_info_eservices, container, false);
		try {
			// Any failure here is logged under the tag EService and the view is still returned.
			initViews();

			eServicesButton = (Button) rootView.findViewById(R.id.appInfo_btnEServices);

			eServicesButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPage(eServicesUrl);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			AppUtils.logError("EService", e.getMessage());
		}
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to a host that lacks AppInfoEServicesListener throws; the reference is cleared
		// again in onDetach.
		if (context instanceof AppInfoEServicesListener) {
			listener = (AppInfoEServicesListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		// Marks page 1 as current in shared AppState.
		AppState.currentInfoPage = 1;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		applyFontSize();

		// Ignores case; on a mismatch, tab fragment 0 from appManager replaces this one.
		if (!AppState.languageCode.equalsIgnoreCase(
				AppState.appManager.getDeviceLanguage())) {
			this.replaceFragment(
					AppState.appManager.newTabFragment(0));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Requires AppState.currentView to be non-null when this fragment is destroyed.
		AppState.currentView.setBackgroundDrawable(null);
		System.gc();
		Runtime.getRuntime().gc();
	}
}
