/*
 * Shows a table of six office rows and a back button, all inflated from one layout. Tapping a row
 * picks one of three string resources for that row based on the stored language setting and passes
 * the text to showPage. onCreateView inflates the layout and calls initViews(), which sets the
 * title, the shared root background and the back button image, and finds the rows. It then
 * attaches the click listeners. onResume adds a back-key handler that goes to the same place as
 * the back button. If the stored language code no longer matches the device language, it swaps in
 * a fresh instance.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableRow;

public class AppInfoOfficeHoursBoFragment extends BaseFragment
{
	/**
	 * Holds the host activity as the marker interface. It is set in onAttach(Context) and cleared
	 * in onDetach().
	 */
	private OnBoFragmentInteractionListener listener;

	Drawable backDrawable;
	ImageButton backButton;

	TableRow officeRowHk;
	TableRow officeRowEk;
	TableRow officeRowWk;
	TableRow officeRowSt;
	TableRow officeRowFt;
	TableRow officeRowYl;

	/**
	 * Root of the inflated layout. initViews() reads every widget through it, so it must be
	 * assigned before initViews() runs.
	 */
	View view;

	public AppInfoOfficeHoursBoFragment()
	{
		/* Required empty public constructor */
	}

	/**
	 * Must run after view is assigned in onCreateView, because every lookup here goes through that
	 * field.
	 */
	private void initViews()
	{
		getActivity().setTitle(getString(R.string.activity_title));

		AppState.currentView = view.findViewById(R.id.RootView);
		// AppState.currentView is shared static state, and onDestroy() later clears the background of
		// whatever it points to at that time.
		AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

		this.backButton = (ImageButton) view.findViewById(R.id.appInfoOfficeHours_btnBack);
		// This image comes from the app manager, not from the layout. It is kept in backDrawable
		// as well as being set on the button.
		this.backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
		this.backButton.setBackgroundDrawable(this.backDrawable);

		/* table */
		this.officeRowHk = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblBOHK);
		this.officeRowEk = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblBOEK);
		this.officeRowWk = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblBOWK);
		this.officeRowSt = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblBOST);
		this.officeRowFt = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblBOFT);
		this.officeRowYl = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblBOYL);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		/* Inflate the layout for this fragment */
		this.view = inflater.inflate(R.layout.app_info_officehours_bo, container, false);
		// Any exception raised while finding or wiring views is logged and swallowed. The inflated
		// view is still returned, so the screen can show with some listeners missing.
		try
		{
			
			initViews();

			this.backButton = (ImageButton) view.findViewById(R.id.appInfoOfficeHours_btnBack);

			this.officeRowHk = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblBOHK);
			this.officeRowEk = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblBOEK);
			this.officeRowWk = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblBOWK);
			this.officeRowSt = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblBOST);
			this.officeRowFt = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblBOFT);
			this.officeRowYl = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblBOYL);
			
			/* a. set OnClickListener on each objects */

			/* 1. back button */
			this.backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// This is the same destination as the back-key handler in onResume(), so the two must
					// change together.
					replaceFragment(AppState.appManager.newTabFragment(1));
				}
			});

			/* 2. table */
			this.officeRowHk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			// A setting of 0 picks the English string and 2 picks the CN string. Any other
	    			// value, for example 1, falls through to the ZH string. The setting is read a
	    			// second time for the second test.
	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_BO_HKO_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						value = getResources().getString(R.string.OFFICE_BO_HKO_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_BO_HKO_ZH);
					}

					// value is never left empty here, because each of the three branches assigns a
					// resource string before this call.
					showPage(value);
				}
			});

			// Same three-way language choice as the first row, using this row's EKO resource keys.
			this.officeRowEk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_BO_EKO_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						value = getResources().getString(R.string.OFFICE_BO_EKO_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_BO_EKO_ZH);
					}

					showPage(value);
				}
			});

			// Same language choice, using the WKO resource keys.
			this.officeRowWk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_BO_WKO_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						value = getResources().getString(R.string.OFFICE_BO_WKO_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_BO_WKO_ZH);
					}

					showPage(value);
				}
			});

			// Same language choice, using the STO resource keys.
			this.officeRowSt.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_BO_STO_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						value = getResources().getString(R.string.OFFICE_BO_STO_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_BO_STO_ZH);
					}

					showPage(value);
				}
			});

			// Same language choice, using the FTO resource keys.
			this.officeRowFt.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_BO_FTO_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						value = getResources().getString(R.string.OFFICE_BO_FTO_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_BO_FTO_ZH);
					}

					showPage(value);
				}
			});

			// Same language choice, using the YLO resource keys.
			this.officeRowYl.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_BO_YLO_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						value = getResources().getString(R.string.OFFICE_BO_YLO_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_BO_YLO_ZH);
					}

					showPage(value);
				}
			});

		}
		catch (Exception e)
		{
			e.printStackTrace();
			// e.getMessage() can be null for some exceptions, and it is passed to logError as is.
			AppUtils.logError("InfoBO", e.getMessage());
		}

		return view;
	}

	

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The interface declares no methods, so this check only requires that the host activity
		// declares it. A host that does not fails with a RuntimeException as soon as the fragment
		// attaches.
		if (context instanceof OnBoFragmentInteractionListener)
		{
			this.listener = (OnBoFragmentInteractionListener) context;
		}
		else
		{
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getArguments();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Drops the host reference taken in onAttach(Context).
		listener = null;
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		// The root view must be focusable and focused, or its key listener will not receive the
		// back key.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Acting only on ACTION_UP means one press causes one replacement, not one on
				// key-down and another on key-up. Returning true consumes the event, so the
				// activity's default back handling does not also run.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
				{
					replaceFragment(AppState.appManager.newTabFragment(1));
					
					return true;
				}
				return false;
			}
		});
		
		/* reload the view if the language has changed */
		if (!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage()))
		{
			// The comparison ignores case, so "en" and "EN" count as the same language. On a
			// mismatch, a new instance from the app manager takes this fragment's place and
			// inflates its layout again.
			replaceFragment(AppState.appManager.newAppInfoOfficeHoursBoFragment());
		}
	}
	

	@Override
	public void onPause() {
		super.onPause();
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Drops the root view's reference to its background drawable. Both gc calls only request a
		// collection, which the runtime may defer.
		AppState.currentView.setBackgroundDrawable(null);
		System.gc();
		Runtime.getRuntime().gc();
	}
	

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment.
	 */
	public interface OnBoFragmentInteractionListener
	{
	}
}
