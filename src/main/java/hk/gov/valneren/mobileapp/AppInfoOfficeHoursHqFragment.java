/*
 * Shows a table of eleven headquarters rows and a back button, all inflated from one layout.
 * Tapping a row picks one of three string resources for that row based on the stored language
 * setting and passes the text to showPage. onCreateView inflates the layout and calls initViews(),
 * which sets the title, the shared root background and the back button image, and finds the rows.
 * It then attaches the click listeners. onResume adds a back-key handler that goes to the same
 * place as the back button. If the stored language code no longer matches the device language, it
 * swaps in a fresh instance.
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

public class AppInfoOfficeHoursHqFragment extends BaseFragment
{
	/**
	 * Holds the host activity as the marker interface. It is set in onAttach(Context) and cleared
	 * in onDetach().
	 */
	private OnHqFragmentInteractionListener listener;

	Drawable backDrawable;
	ImageButton backButton;

	/**
	 * Each row field maps to its own set of three resource strings in its click listener. Some
	 * resource keys differ from the field name, for example hqRowE uses the ES keys and hqRowTdn
	 * uses the TDNA keys.
	 */
	TableRow hqRowCoe;
	TableRow hqRowEvv;
	TableRow hqRowE;
	TableRow hqRowFdh;
	TableRow hqRowIal;
	TableRow hqRowIco;
	TableRow hqRowOvp;
	TableRow hqRowQmmr;
	TableRow hqRowRoa;
	TableRow hqRowTdn;
	TableRow hqRowTdi;

	/**
	 * Root of the inflated layout. initViews() reads every widget through it, so it must be
	 * assigned before initViews() runs.
	 */
	View view;

	public AppInfoOfficeHoursHqFragment()
	{
		/* Required empty public constructor */
	}

	/**
	 * Must run after view is assigned in onCreateView, because every lookup here goes through that
	 * field. A missing id gives a null row, and the listener setup that follows then throws into
	 * the catch block.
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
		this.hqRowCoe = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblCOE);
		this.hqRowEvv = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblEVV);
		this.hqRowE = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblE);
		this.hqRowFdh = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblFDH);
		this.hqRowIal = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblIAL);
		this.hqRowIco = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblICO);
		this.hqRowOvp = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblOVP);
		this.hqRowQmmr = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblQMMR);
		this.hqRowRoa = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblROA);
		this.hqRowTdn = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblTDN);
		this.hqRowTdi = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblTDI);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		/* Inflate the layout for this fragment */
		this.view = inflater.inflate(R.layout.app_info_officehours_hq, container, false);
		// Any exception raised while finding or wiring views is logged and swallowed. The inflated
		// view is still returned. Because listeners are attached in order, a failure on one row
		// leaves every later row without a click handler.
		try
		{
			
			initViews();

			this.backButton = (ImageButton) view.findViewById(R.id.appInfoOfficeHours_btnBack);

			this.hqRowCoe = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblCOE);
			this.hqRowEvv = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblEVV);
			this.hqRowE = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblE);
			this.hqRowFdh = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblFDH);
			this.hqRowIal = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblIAL);
			this.hqRowIco = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblICO);
			this.hqRowOvp = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblOVP);
			this.hqRowQmmr = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblQMMR);
			this.hqRowRoa = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblROA);
			this.hqRowTdn = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblTDN);
			this.hqRowTdi = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblTDI);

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
			this.hqRowCoe.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			// A setting of 0 picks the English string and 2 picks the CN string. Any other
	    			// value, for example 1, falls through to the ZH string. The setting is read a
	    			// second time for the second test, so each tap queries it up to twice.
	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_HQ_COE_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						value = getResources().getString(R.string.OFFICE_HQ_COE_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_HQ_COE_ZH);
					}

					// value is never left empty here, because each of the three branches assigns a
					// resource string before this call.
					showPage(value);
				}
			});

			// Same three-way language choice as the COE row, using the EVV resource keys.
			this.hqRowEvv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_HQ_EVV_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						value = getResources().getString(R.string.OFFICE_HQ_EVV_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_HQ_EVV_ZH);
					}

					showPage(value);
				}
			});

			// This row's keys are the ES strings, not strings named after the field's single
			// letter.
			this.hqRowE.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_HQ_ES_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						value = getResources().getString(R.string.OFFICE_HQ_ES_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_HQ_ES_ZH);
					}

					showPage(value);
				}
			});

			// Same language choice, using the FDH resource keys.
			this.hqRowFdh.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_HQ_FDH_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						value = getResources().getString(R.string.OFFICE_HQ_FDH_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_HQ_FDH_ZH);
					}

					showPage(value);
				}
			});

			// This row's keys are the IL strings, which differ from the IAL in the field and
			// layout id.
			this.hqRowIal.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_HQ_IL_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						 value = getResources().getString(R.string.OFFICE_HQ_IL_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_HQ_IL_ZH);
					}

					showPage(value);
				}
			});

			// This row's keys are the IC strings, which differ from the ICO in the field and
			// layout id.
			this.hqRowIco.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_HQ_IC_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						value = getResources().getString(R.string.OFFICE_HQ_IC_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_HQ_IC_ZH);
					}

					showPage(value);
				}
			});

			// Same language choice, using the OVP resource keys.
			this.hqRowOvp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_HQ_OVP_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						value = getResources().getString(R.string.OFFICE_HQ_OVP_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_HQ_OVP_ZH);
					}

					showPage(value);
				}
			});

			// Same language choice, using the QMMR resource keys.
			this.hqRowQmmr.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_HQ_QMMR_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						value = getResources().getString(R.string.OFFICE_HQ_QMMR_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_HQ_QMMR_ZH);
					}

					showPage(value);
				}
			});

			// Same language choice, using the ROA resource keys.
			this.hqRowRoa.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_HQ_ROA_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						value = getResources().getString(R.string.OFFICE_HQ_ROA_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_HQ_ROA_ZH);
					}

					showPage(value);
				}
			});

			// This row's keys are the TDNA strings, while the field and layout id use TDN.
			this.hqRowTdn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_HQ_TDNA_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						value = getResources().getString(R.string.OFFICE_HQ_TDNA_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_HQ_TDNA_ZH);
					}

					showPage(value);
				}
			});

			// Same language choice, using the TDI resource keys. This is the last of the eleven
			// rows wired in this block.
			this.hqRowTdi.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    			String value = "";

	    			if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
	    			{
						value = getResources().getString(R.string.OFFICE_HQ_TDI_EN);
					}
					else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2)
					{
						value = getResources().getString(R.string.OFFICE_HQ_TDI_CN);
					}
					else
					{
						value = getResources().getString(R.string.OFFICE_HQ_TDI_ZH);
					}

					showPage(value);
				}
			});

		}
		catch (Exception e)
		{
			e.printStackTrace();
			// e.getMessage() can be null for some exceptions, and it is passed to logError as is.
			AppUtils.logError("HQ", e.getMessage());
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
		if (context instanceof OnHqFragmentInteractionListener)
		{
			this.listener = (OnHqFragmentInteractionListener) context;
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
			// inflates its layout again, so its rows resolve strings under the new setting.
			replaceFragment(AppState.appManager.newAppInfoOfficeHoursHqFragment());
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
	public interface OnHqFragmentInteractionListener
	{
	}
}
