/*
 * Presents a manual-entry form for two alternative checks. The pre-arrival group takes a
 * nationality, a passport number and a four-part slip number. The visitor group takes a
 * nationality, a passport number and a year, month and day of birth. Radio buttons, label taps and
 * field focus switch the active group through visitorMode, and submit validates only that group
 * but copies both groups into fields. It then opens canned demo screens in the prototype
 * environment, runs a check-in when there is no token, or sends the PAR or FV request. The async
 * replies come back to onCheckInResponse, onPayload and onData, which match the uuid stored in
 * AppState and then open a result fragment or show an error dialog that returns home. A
 * Handler-based idle timer sends the user home after AppState.sessionTimeout seconds, and the date
 * spinners are rebuilt so no later date than today can be chosen.
 */
package hk.gov.valneren.mobileapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callback interfaces so the check-in, PAR and FV tasks report loading, replies
 * and alerts back to this fragment. All request state lives in its own fields and in AppState.
 */
public class ManualInputFragment extends BaseFragment implements DownloadCallback<String>, ResponseHandler<String>, StatusHandler<String> {

    /**
     * Set in onAttach from the hosting context and cleared in onDetach. onAttach throws a
     * RuntimeException when the context does not implement OnFragmentInteractionListener, so every
     * host of this fragment must implement it.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Inflated once in onCreateView. Every findViewById in this class searches this tree,
     * including the spinnerTarget lookups in the two colour methods.
     */
    View rootView;
    ImageButton backButton;
    RadioGroup radioGroup;
    RadioButton preArrivalRadio, visitorRadio;
    Spinner natSpinner1, natSpinner2, yearSpinner, monthSpinner, daySpinner;
    EditText passNoInput1, passNoInput2, slipPart1Input, slipPart2Input, slipPart3Input, slipPart4Input;
    Button resetButton, submitButton;
    /**
     * False while the pre-arrival group is active and true while the visitor group is. Only
     * applyPreArrivalColors and applyVisitorColors change it, and submit reads it to decide which
     * fields to validate.
     */
    Boolean visitorMode = false;
    /**
     * Loaded by bindViews through AppState.appManager and set as the back button's background.
     */
    Drawable backDrawable;

    /**
     * Created in onCreateView and not cancelable by back or outside taps. The loading callbacks
     * show it and each reply handler closes it in its finally block; only the negative button
     * added near the end of onCreateView closes it early.
     */
    ProgressDialog progressDialog;
    /**
     * One builder serves every plain alert. onShowAlert, onMessage and onNotice reconfigure it
     * through setupAlertBuilder before each show.
     */
    AlertDialog.Builder alertBuilder;

    /**
     * Backing data for the five spinners. The nationality and year lists are filled once in
     * onCreateView. The month and day spinners are rebuilt later through monthAdapter and
     * dayAdapter whenever the chosen year or month changes.
     */
    List<String> natList1, natList2, yearList, monthList, dayList;
    ArrayAdapter<String> natAdapter1, natAdapter2, yearAdapter, monthAdapter, dayAdapter;

    /**
     * Tapping natLabel1, passNoLabel1 or slipLabel1 activates the pre-arrival group, and tapping
     * natLabel2, passNoLabel2 or dobLabel2 activates the visitor group. slipStartLabel and
     * slipEndLabel are only recoloured.
     */
    TextView slipEndLabel, slipStartLabel, natLabel1,passNoLabel1,slipLabel1,natLabel2,passNoLabel2,dobLabel2;

    /**
     * Both are created by startTimeout at the end of onCreateView. Every later post and removal
     * uses this same Runnable instance, which is what lets removeCallbacks cancel a pending
     * timeout.
     */
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    /**
     * Copies of the form taken at submit. onCheckInResponse, onPayload and onData read them when a
     * reply arrives to build the next fragment, so they hold the submitted values, not the live
     * field contents.
     */
    private String slipPart1Value, slipPart2Value, slipPart3Value, slipPart4Value, slipNoValue;
    private String natValue1, passNoValue1, natValue2, passNoValue2;
    /**
     * dobKey joins year, month and day with no separator. For example, year "1990", month "03" and
     * day "--" give "1990" + "03" + "00" = "19900300".
     */
    private String dayValue, monthValue, yearValue, dobKey;

    /**
     * Holds the prefix that resetForm writes into slip part 1.
     */
    private String slipPrefix;
    /**
     * Set on each valid submit. onCheckInResponse reads it again when it opens the captcha
     * fragment after a check-in.
     */
    private String checkType;

    /**
     * Records which request type the latest submit sent. Submit sets it to PAR_BY_MANUALINPUT or
     * FV_BY_MANUALINPUT just before the request.
     */
    private AppUtils.RequestType currentMode = AppUtils.RequestType.PAR_BY_MANUALINPUT;
    /**
     * Count consecutive replies carrying E1000, E1003 or E1006. Submit sets the matching counter
     * to 0 before each new request. onPayload and onData increment it and set it back to 0 once
     * the limit is reached.
     */
    private int parRetryCount = 0;
    private int fvRetryCount = 0;
    /**
     * Set to true by the progress dialog's cancel button and back to false when any loading
     * callback starts. While it is true, the reply handlers and the alert methods skip their
     * dialogs and navigation.
     */
    boolean isCancelled = false;
    /**
     * minYear is the first year offered in the year spinner. currentYear, currentMonth and
     * currentDay are read from the calendar once in onCreateView and cap the date spinners so no
     * later date can be picked.
     */
    int minYear = 1900;
    int currentYear;
    int currentMonth;
    int currentDay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Builds the screen in one pass. It binds views, sets input filters, fills the spinner lists
     * from AppState and attaches adapters. It then runs resetForm and applyPreArrivalColors, wires
     * the listeners and starts the idle timer last. Any exception is caught and logged and the
     * partly built view is still returned, so the remaining steps, startTimeout among them, do not
     * run after a failure.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.par_manual_input, container, false);

        try {
            // bindViews also caches the root in AppState.currentView and sets its background,
            // which onDestroy() later clears.
            bindViews();

            backButton = (ImageButton) rootView.findViewById(R.id.parManualInput_btnBack);
            radioGroup = (RadioGroup) rootView.findViewById(R.id.radioBtnGroup_PAR);
            preArrivalRadio = (RadioButton) rootView.findViewById(R.id.radioBtn_preArrivalRegister);
            visitorRadio = (RadioButton) rootView.findViewById(R.id.radioBtn_visitorUseEChannel);

            natSpinner1 = (Spinner) rootView.findViewById(R.id.spinner_PARManualInput_NAT_1);
            passNoInput1 = (EditText) rootView.findViewById(R.id.editTxt_PARManualInput_PassNo_1);
            slipPart1Input = (EditText) rootView.findViewById(R.id.editTxt_PARManualInput_SlipNo_Part1);
            slipPart2Input = (EditText) rootView.findViewById(R.id.editTxt_PARManualInput_SlipNo_Part2);
            slipPart3Input = (EditText) rootView.findViewById(R.id.editTxt_PARManualInput_SlipNo_Part3);
            slipStartLabel = (TextView) rootView.findViewById(R.id.lbl_PARManualInput_st);
            slipPart4Input = (EditText) rootView.findViewById(R.id.editTxt_PARManualInput_SlipNo_Part4);
            slipEndLabel = (TextView) rootView.findViewById(R.id.lbl_PARManualInput_ed);

            natSpinner2 = (Spinner) rootView.findViewById(R.id.spinner_PARManualInput_NAT_2);
            passNoInput2 = (EditText) rootView.findViewById(R.id.editTxt_PARManualInput_PassNo_2);
            daySpinner = (Spinner) rootView.findViewById(R.id.spinner_PARManualInput_DOB_DD);
            monthSpinner = (Spinner) rootView.findViewById(R.id.spinner_PARManualInput_DOB_MMM);
            yearSpinner = (Spinner) rootView.findViewById(R.id.spinner_PARManualInput_DOB_YYYY);
            resetButton = (Button) rootView.findViewById(R.id.PAR_ManualInput_Btn_Reset);
            submitButton = (Button) rootView.findViewById(R.id.PAR_ManualInput_Btn_Submit);

            natLabel1 = (TextView) rootView.findViewById(R.id.lbl_PARManualInput_NAT_1);
            passNoLabel1 = (TextView) rootView.findViewById(R.id.lbl_PARManualInput_PassNo_1);
            slipLabel1 = (TextView) rootView.findViewById(R.id.lbl_PARManualInput_Slipnumber_1);
            natLabel2 = (TextView) rootView.findViewById(R.id.lbl_PARManualInput_NAT_2);
            passNoLabel2 = (TextView) rootView.findViewById(R.id.lbl_PARManualInput_PassNo_2);
            dobLabel2 = (TextView) rootView.findViewById(R.id.lbl_PARManualInput_DOB_2);

            // Passport numbers are only upper-cased here. Their length and format are checked by
            // validatePassportNo on submit.
            passNoInput1.setFilters(new InputFilter[]{
                    new InputFilter.AllCaps()
            });

            passNoInput2.setFilters(new InputFilter[]{
                    new InputFilter.AllCaps()
            });

            // Slip part 1 keeps at most four characters, upper-cased as typed. Its text watcher
            // moves focus to part 2 once four are present.
            slipPart1Input.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(4),
                    new InputFilter.AllCaps()
            });
            // Part 2 opens a phone keypad and keeps at most seven characters. Shorter values are
            // left-padded with zeros on blur and again at submit.
            slipPart2Input.setRawInputType(InputType.TYPE_CLASS_PHONE);
            slipPart2Input.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(7)
            });
            // Part 3 keeps at most two characters, and reaching two moves focus to part 4.
            slipPart3Input.setRawInputType(InputType.TYPE_CLASS_PHONE);
            slipPart3Input.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(2)
            });
            // Part 4 is a single upper-case character, written inside parentheses when slipNoValue
            // is built at submit.
            slipPart4Input.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(1),
                    new InputFilter.AllCaps()
            });

            TextView title = (TextView) rootView.findViewById(R.id.parManualInput_txtView_Title);
            AppUtils.setParNewTitle(getActivity(), title);

            // Indeterminate and not cancelable, so the negative button set up near the end of this
            // method is the only way to close it before a reply.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.txtDownloading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            alertBuilder = new AlertDialog.Builder(getActivity());

            natList1 = new ArrayList<>();
            natList2 = new ArrayList<>();

            yearList = new ArrayList<>();
            monthList = new ArrayList<>();
            dayList = new ArrayList<>();

            // When parNatList is null this spinner gets no items at all. Later code that reads its
            // selected item expects at least one.
            if (AppState.parNatList != null) {

                // The placeholder is added only when there are two or more nationalities. With
                // exactly one, index 0 is that nationality, so resetForm's setSelection(0) picks
                // it and the spinner shows no arrow. With several, index 0 is the placeholder.
                if (AppState.parNatList.length() > 1) {
                    // Language setting 1 selects the "tc" labels and 2 the "sc" labels, and any
                    // other value falls back to "en". Every place that builds or compares a
                    // nationality label uses the same three-way choice.
                    if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1) {
                        natList1.add("- 請選擇 -");
                    }
                    else if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        natList1.add("- 请选择 -");
                    }
                    else {
                        natList1.add("- Select -");
                    }
                }

                for (int i = 0; i < AppState.parNatList.length(); i++) {
                    // Each array element is read as a string and parsed into its own JSONObject.
                    // An element that is not valid JSON throws JSONException, which ends the whole
                    // try block.
                    JSONObject json = new JSONObject(AppState.parNatList.getString(i));

                    if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1) {
                        natList1.add((String) json.get("tc"));
                    }
                    else if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        natList1.add((String) json.get("sc"));
                    }
                    else {
                        natList1.add((String) json.get("en"));
                    }
                }

                // With a single nationality there is nothing to choose, so the arrow background is
                // replaced.
                if (AppState.parNatList.length() == 1) {
                    natSpinner1.setBackgroundResource(R.drawable.spinner_back_style_no_arrow);
                }
            }

            // Same construction as the nationality list, but driven by fvNatList. The placeholder
            // is again added only when there are two or more entries.
            if (AppState.fvNatList != null) {

                if (AppState.fvNatList.length() > 1) {
                    if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1) {
                        natList2.add("- 請選擇 -");
                    }
                    else if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        natList2.add("- 请选择 -");
                    }
                    else {
                        natList2.add("- Select -");
                    }
                }

                for (int i = 0; i < AppState.fvNatList.length(); i++) {
                    JSONObject json = new JSONObject(AppState.fvNatList.getString(i));

                    if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1) {
                        natList2.add((String) json.get("tc"));
                    }
                    else if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        natList2.add((String) json.get("sc"));
                    }
                    else {
                        natList2.add((String) json.get("en"));
                    }
                }

                if (AppState.fvNatList.length() == 1) {
                    natSpinner2.setBackgroundResource(R.drawable.spinner_back_style_no_arrow);
                }
            }


            minYear = 1900;
            currentYear = Calendar.getInstance().get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so 1 is added to get 1 to 12. For example, a raw value
            // of 2 becomes 3, which matches the "03" or "MAR" entry at list position 3.
            currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
            currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

            // Years run upward from minYear to the current year inclusive, so the list has
            // currentYear - 1899 entries. The last entry is the current year, which resetForm
            // selects.
            for (int i = minYear; i <= currentYear; i++) {
                yearList.add(String.valueOf(i));
            }

            // Fills monthList with a placeholder plus all twelve months. updateMonthOptions trims
            // it for the current year once the adapters are set.
            populateMonthList();

            // The day list starts with all 31 days after the "--" placeholder. updateDayOptions
            // cuts it to the length of the chosen month.
            dayList.add("--");

            for (int i = 1; i <= 31; i++) {
                dayList.add(String.format("%02d", i));
            }

            // This adapter keeps the layout's own text colour. Its shown item is recoloured only
            // through the spinnerTarget1 lookup in the colour methods.
            natAdapter1 = new ArrayAdapter<>(getActivity(), R.layout.spinner_layout1, natList1);
            natAdapter1.setDropDownViewResource(R.layout.spinner_layout1);
            natSpinner1.setAdapter(natAdapter1);


            // The visitor-group adapters always draw their collapsed view in grey, since that
            // group starts inactive. The item-selected listeners repaint the shown view black only
            // while visitorMode is true.
            natAdapter2 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout2, natList2){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View view = super.getView(position, convertView, parent);

                    TextView tv = (TextView) view;
                    tv.setTextColor(Color.GRAY);

                    return view;
                }
            };
            natAdapter2.setDropDownViewResource(R.layout.spinner_layout2);
            natSpinner2.setAdapter(natAdapter2);


            yearAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout3, yearList){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View view = super.getView(position, convertView, parent);

                    TextView tv = (TextView) view;
                    tv.setTextColor(Color.GRAY);

                    return view;
                }
            };
            yearAdapter.setDropDownViewResource(R.layout.spinner_layout3);
            yearSpinner.setAdapter(yearAdapter);

            monthAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout4, monthList){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View view = super.getView(position, convertView, parent);

                    TextView tv = (TextView) view;
                    tv.setTextColor(Color.GRAY);

                    return view;
                }
            };
            monthAdapter.setDropDownViewResource(R.layout.spinner_layout4);
            monthSpinner.setAdapter(monthAdapter);



            dayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout5, dayList){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View view = super.getView(position, convertView, parent);

                    TextView tv = (TextView) view;
                    tv.setTextColor(Color.GRAY);

                    return view;
                }
            };
            dayAdapter.setDropDownViewResource(R.layout.spinner_layout5);
            daySpinner.setAdapter(dayAdapter);

            // Reset page
            resetForm();

            // Color reset for page
            applyPreArrivalColors();

            // resetForm and applyPreArrivalColors above need the adapters already set, since they
            // select positions and read the nationality selection. resetForm left the last year
            // selected, which is the current year, so this call trims the month list to months up
            // to the current month and selects the placeholder. For example, with currentMonth 4
            // the numeric list becomes "--", "01", "02", "03", "04".
            updateMonthOptions(0, Integer.valueOf(yearSpinner.getSelectedItem().toString()));

            // Set up event listeners after initial load
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancels the pending timeout first so it cannot fire for this screen after
                    // the user has gone back.
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    AppUtils.hideKeyboard(getActivity());

                    if(AppUtils.hasCamera(getActivity())) {
                        replaceFragment(AppState.appManager.newMainControlFragment());
                    }
                }
            });

            // Any checked id other than the pre-arrival button is treated as the visitor button.
            // Focus then moves to the passport field of the chosen group, whose own focus listener
            // applies the same group again.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    EditText targetEditText = null;

                    if(checkedId == R.id.radioBtn_preArrivalRegister) {
                        applyPreArrivalColors();

                        targetEditText = passNoInput1;
                    }
                    else {
                        applyVisitorColors();

                        targetEditText = passNoInput2;
                    }

                    targetEditText.requestFocus();
                }
            });

            natLabel2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When this changes the checked button, setChecked fires the radio group's
                    // listener, so the colours and focus may be applied twice. The direct calls
                    // here also cover the case where the visitor radio is already checked.
                    visitorRadio.setChecked(true);
                    applyVisitorColors();
                    passNoInput2.requestFocus();
                }
            });

            passNoLabel2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same effect as tapping the visitor nationality label.
                    visitorRadio.setChecked(true);
                    applyVisitorColors();
                    passNoInput2.requestFocus();
                }
            });

            dobLabel2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the date-of-birth label also focuses the visitor passport field, not
                    // a date spinner.
                    visitorRadio.setChecked(true);
                    applyVisitorColors();
                    passNoInput2.requestFocus();
                }
            });

            // Focusing the visitor passport field, by touch or keyboard, makes the visitor group
            // active. Losing focus does nothing here.
            passNoInput2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        visitorRadio.setChecked(true);
                        applyVisitorColors();
                        passNoInput2.requestFocus();
                    }
                }
            });


            natLabel1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pre-arrival counterpart of the visitor label handlers: it checks the
                    // pre-arrival radio, recolours and focuses passport field 1.
                    preArrivalRadio.setChecked(true);
                    applyPreArrivalColors();
                    passNoInput1.requestFocus();
                }
            });

            passNoLabel1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preArrivalRadio.setChecked(true);
                    applyPreArrivalColors();
                    passNoInput1.requestFocus();
                }
            });

            slipLabel1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preArrivalRadio.setChecked(true);
                    applyPreArrivalColors();
                    passNoInput1.requestFocus();
                }
            });

            // Gaining focus activates the pre-arrival group. requestFocus on the already focused
            // field changes nothing further.
            passNoInput1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        preArrivalRadio.setChecked(true);
                        applyPreArrivalColors();
                        passNoInput1.requestFocus();
                    }
                }
            });

            // Each of the four slip parts activates the pre-arrival group when it gains focus, so
            // moving between parts keeps that group active.
            slipPart1Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        preArrivalRadio.setChecked(true);
                        applyPreArrivalColors();
                        slipPart1Input.requestFocus();
                    }
                }
            });

            slipPart2Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        preArrivalRadio.setChecked(true);
                        applyPreArrivalColors();
                        slipPart2Input.requestFocus();
                    }

                    // On blur, a non-empty part 2 shorter than seven characters is left-padded
                    // with zeros; for example, "123" becomes "0000123". An empty field stays
                    // empty, and a seven-character value is left as it is.
                    if(!hasFocus) {
                        String slipPart2Text = slipPart2Input.getText().toString();

                        if(slipPart2Text.length() > 0 && slipPart2Text.length() < 7) {
                            int zeroCount = 7 - slipPart2Text.length();
                            StringBuilder sb = new StringBuilder();

                            for(int i = 0; i < zeroCount; i++) {
                                sb.append("0");
                            }

                            // setText runs part 2's afterTextChanged watcher. "0000123" parses to
                            // 123, whose three digits do not reach seven, so the padding itself
                            // never moves focus to part 3.
                            slipPart2Input.setText(sb.toString() + slipPart2Text);
                        }
                    }
                }
            });

            slipPart3Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        preArrivalRadio.setChecked(true);
                        applyPreArrivalColors();
                        slipPart3Input.requestFocus();
                    }
                }
            });

            slipPart4Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        preArrivalRadio.setChecked(true);
                        applyPreArrivalColors();
                        slipPart4Input.requestFocus();
                    }
                }
            });

            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restart timeout
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    // sessionTimeout is in seconds and postDelayed takes milliseconds; for
                    // example, 120 becomes 120000.
                    timeoutHandler.postDelayed(timeoutRunnable, AppState.sessionTimeout * 1000);

                    AppUtils.hideKeyboard(getActivity());

                    // Besides clearing the fields, resetForm writes the selected nationality's
                    // prefix back into slip part 1.
                    resetForm();
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pads part 2 the same way as the blur handler, because a value typed without
                    // leaving the field has not been padded yet. For example, "45" becomes
                    // "0000045" before validateEnquiryFields sees it.
                    String slipPart2Text = slipPart2Input.getText().toString();

                    if(slipPart2Text.length() > 0 && slipPart2Text.length() < 7) {
                        int zeroCount = 7 - slipPart2Text.length();
                        StringBuilder sb = new StringBuilder();

                        for(int i = 0; i < zeroCount; i++) {
                            sb.append("0");
                        }

                        slipPart2Input.setText(sb.toString() + slipPart2Text);
                    }

                    // Submit stops the idle timer without restarting it. Only the reset button and
                    // onResume() post it again.
                    timeoutHandler.removeCallbacks(timeoutRunnable);

                    AppUtils.hideKeyboard(getActivity());

                    // natValueResult and passNoValueResult are assigned in both branches. The slip
                    // and date results start as MA_OK, so the group that is not validated cannot
                    // fail those checks.
                    AppUtils.ErrorCode natValueResult;

                    AppUtils.ErrorCode passNoValueResult;

                    AppUtils.ErrorCode slipNoValueResult = AppUtils.ErrorCode.MA_OK;

                    AppUtils.ErrorCode dobValueResult = AppUtils.ErrorCode.MA_OK;

                    // Pre-arrival mode validates nationality 1, passport 1 and the four slip parts
                    // separately, reading part 2 after the padding above.
                    if(visitorMode == false) {
                        {
                            AppUtils.logError("DDD", natSpinner1.getSelectedItem().toString());

                            natValueResult = AppUtils.validateSelection(natSpinner1.getSelectedItem().toString());
                            passNoValueResult = AppUtils.validatePassportNo(passNoInput1.getText().toString());
                            slipNoValueResult = AppUtils.validateEnquiryFields(slipPart1Input.getText().toString(), slipPart2Input.getText().toString(), slipPart3Input.getText().toString(), slipPart4Input.getText().toString());
                        }
                    }
                    else {
                        {
                            // Visitor mode validates nationality 2, passport 2 and the month and
                            // day labels. The year is not passed to validateDobMonthDay.
                            natValueResult = AppUtils.validateSelection(natSpinner2.getSelectedItem().toString());

                            passNoValueResult = AppUtils.validatePassportNo(passNoInput2.getText().toString());

                            dobValueResult = AppUtils.validateDobMonthDay(monthSpinner.getSelectedItem().toString(), daySpinner.getSelectedItem().toString());
                        }
                    }

                    // Only the first failing check is reported, in the fixed order nationality,
                    // passport, slip, date of birth. For example, an empty passport together with
                    // a short slip shows only the passport message. showConfirmDialog leaves the
                    // user on this screen.
                    if(natValueResult != AppUtils.ErrorCode.MA_OK) {
                        showConfirmDialog(AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_INCORRECT_NATIONALITY, natValueResult));
                    }
                    else if(passNoValueResult != AppUtils.ErrorCode.MA_OK) {
                        showConfirmDialog(AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_INCORRECT_PASSPORT_NUMBER_FORMAT, passNoValueResult));
                    }
                    else if(slipNoValueResult != AppUtils.ErrorCode.MA_OK) {
                        showConfirmDialog(AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_INCORRECT_SLIP_NUMBER_FORMAT, slipNoValueResult));
                    }
                    else if(dobValueResult != AppUtils.ErrorCode.MA_OK) {
                        showConfirmDialog(AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_INCORRECT_DOB_FORMAT, dobValueResult));
                    }
                    else {
                        // PRFN marks a pre-arrival (PAR) check and PRFV a visitor (FV) check. The
                        // response paths and newParCaptchaFragment both receive this value.
                        checkType = "PRFN";

                        if(visitorMode == true) {
                            checkType = "PRFV";
                        }

                        {
                            // Both groups are captured whatever the mode, so newParCaptchaFragment
                            // always gets every field. The inactive group's values are whatever
                            // was left in those fields.
                            natValue1 = natSpinner1.getSelectedItem().toString();
                            passNoValue1 = passNoInput1.getText().toString();

                            slipPart1Value = slipPart1Input.getText().toString();
                            slipPart2Value = slipPart2Input.getText().toString();
                            slipPart3Value = slipPart3Input.getText().toString();
                            slipPart4Value = slipPart4Input.getText().toString();

                            // Parts "ABCD", "0000123", "45" and "X" give "ABCD-0000123-45(X)". The
                            // same string is the slip number in the PAR request and in the
                            // fragments opened later.
                            slipNoValue = slipPart1Value + "-" + slipPart2Value + "-" + slipPart3Value + "(" + slipPart4Value + ")";
                        }

                        {
                            natValue2 = natSpinner2.getSelectedItem().toString();
                            passNoValue2 = passNoInput2.getText().toString();

                            // An unselected day "--" becomes "00". monthToNumber turns English
                            // labels into "01" to "12" and either placeholder into "00", and
                            // passes numeric labels through unchanged.
                            dayValue = dayOrZero(daySpinner.getSelectedItem().toString());
                            monthValue = monthToNumber(monthSpinner.getSelectedItem().toString());
                            yearValue = yearSpinner.getSelectedItem().toString();

                            dobKey = yearValue + monthValue + dayValue;
                        }

                        // Prototype build navigates without calling the service
                        if(AppState.currentEnvironment == AppUtils.Environment.PROTOTYPE) {
                            android.support.v4.app.Fragment targetFragment;

                            // While demoInputResultsLeft is above zero, each submit uses up one canned
                            // result. Once it reaches zero, submits go to newParCaptchaFragment with
                            // the entered values.
                            if(AppState.demoInputResultsLeft > 0) {
                                // Each prototype submit uses up one canned result. The two
                                // branches open different demo fragments based on checkType, and
                                // each records this screen as the source page.
                                AppState.demoInputResultsLeft--;

                                if(checkType.equalsIgnoreCase("PRFN")) {


                                    String demoNationality = getResources().getString(R.string.txtDemoNAT);
                                    String tdNo = "TD12345678901234567890123";
                                    String surname = "SURNAME";
                                    String givenName = "G__ N__";
                                    final String nationality = demoNationality;
                                    String dob = "** *** 1990";
                                    String tdPlace = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
                                    String tdExpiry = "20 Feb 2019";
                                    String rrn = "PIAA-0000001-16(0)";

                                    // The PRFN demo passes 0 for both dates, while the PRFV demo
                                    // below uses the current time for both.
                                    long enquiryDate = 0;
                                    long expiryDate = 0;

                                    AppState.parConfirmationSource = AppUtils.PageType.PARManualInput;
                                    targetFragment = AppState.appManager.newParConfirmationFragment(tdNo, nationality, surname, givenName, dob, tdPlace, tdExpiry, rrn, enquiryDate, expiryDate);
                                }
                                else {
                                    String tdNo = "TD12345678901234567890123";
                                    String demoNationality = getResources().getString(R.string.txtDemoNAT);
                                    String dob = "20 Mar 2001";

                                    long enquiryDate = System.currentTimeMillis();
                                    long expiryDate = System.currentTimeMillis();

                                    AppState.fvResultSource = AppUtils.PageType.PARManualInput;
                                    targetFragment = AppState.appManager.newFvResultFragment(tdNo, demoNationality, dob, "", enquiryDate, expiryDate);
                                }
                            }
                            else {
                                // Opened with the same arguments that onCheckInResponse uses after
                                // a successful check-in.
                                targetFragment = AppState.appManager.newParCaptchaFragment(-8, 1, checkType, "", natValue1, passNoValue1, slipNoValue, slipPart1Value, slipPart2Value, slipPart3Value, slipPart4Value, natValue2, passNoValue2, dobKey, dayValue, monthValue, yearValue);
                            }

                            replaceFragment(targetFragment);
                        }
                        else {
                            // Initialize PAR servie
                            if(AppState.appManager.isNetworkAvailable()) {
                                // Without a service token, a check-in is sent first and this
                                // submit ends here. A successful check-in response then goes to
                                // newParCaptchaFragment with the captured values rather than sending
                                // the PAR or FV check itself.
                                if(!AppUtils.isNotBlank(AppState.tokenId)) {
                                    requestCheckIn();

                                    return;
                                }
                            }
                            else {
                                // Without a network, the error dialog sends the user home once
                                // dismissed. With a network and a non-blank token, execution falls
                                // through to the PAR or FV request below.
                                showErrorDialog(getResources().getString(R.string.errMsgServerNA));

                                return;
                            }

                            // The counter for the chosen path is cleared so retries from an
                            // earlier submit do not count against this one.
                            if(checkType.equalsIgnoreCase("PRFN")) {
                                currentMode = AppUtils.RequestType.PAR_BY_MANUALINPUT;
                                parRetryCount = 0;
                                requestParCheck(passNoValue1, natValue1, slipNoValue);
                            }
                            else {
                                currentMode = AppUtils.RequestType.FV_BY_MANUALINPUT;
                                fvRetryCount = 0;
                                // The FV service gets the date as day-month-year joined by dashes,
                                // such as "07-03-1990", or "00-03-1990" when no day was chosen.
                                // dobKey uses the other order, year then month then day.
                                requestFvCheck(passNoValue2, natValue2, dayValue + "-" + monthValue + "-" + yearValue);
                            }
                        }
                    }
                }
            });

            slipPart1Input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Text set from code also lands here. When the nationality listener or
                    // resetForm writes a four-character prefix, focus jumps to part 2 and its
                    // content is selected for overwriting.
                    String slipPart1Text = slipPart1Input.getText().toString();

                    if(slipPart1Text.length() == 4) {
                        slipPart2Input.requestFocus();
                        slipPart2Input.selectAll();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            slipPart2Input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    try {
                        // The digit count comes from the parsed number, so leading zeros do not
                        // count. "1234567" moves focus to part 3, but "0001234" becomes "1234" and
                        // does not. Text that is not a number throws NumberFormatException, which
                        // the empty catch absorbs.
                        String slipPart2Text = slipPart2Input.getText().toString();

                        if(slipPart2Text.trim().length() > 0) {
                            String slipPart2Number = String.valueOf(Integer.valueOf(slipPart2Text.trim()));

                            if(slipPart2Number.length() == 7) {
                                slipPart3Input.requestFocus();
                                slipPart3Input.selectAll();
                            }
                        }
                    }
                    catch(Exception e) {

                    }
                }
            });

            slipPart3Input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Two characters in part 3 move focus to part 4 and select its content.
                    String slipPart3Text = slipPart3Input.getText().toString();

                    if(slipPart3Text.length() == 2) {
                        slipPart4Input.requestFocus();
                        slipPart4Input.selectAll();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            passNoInput1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            passNoInput2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // A new year rebuilds the month list for that year, keeping the month position or the
            // last allowed month, and then rebuilds the day list. The shown view is repainted
            // black only in visitor mode. A null view or failed cast is absorbed by the catch.
            yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The month position is read before updateMonthOptions rebuilds the adapter,
                    // so the same position can be restored afterwards.
                    int monthIndex = monthSpinner.getSelectedItemPosition();
                    int chosenYear = Integer.valueOf(yearSpinner.getSelectedItem().toString());

                    updateMonthOptions(monthIndex, chosenYear);

                    updateDayOptions();

                    try {
                        if (visitorMode == true) {

                            TextView spinnerTextView = ((TextView) view);

                            spinnerTextView.setTextColor(Color.BLACK);

                            visitorRadio.setChecked(true);
                            applyVisitorColors();
                        }
                    }
                    catch(Exception e) {

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only the day list depends on the month, so the month list is left as it is
                    // here.
                    updateDayOptions();

                    try {
                        if (visitorMode == true) {

                            TextView spinnerTextView = ((TextView) view);

                            spinnerTextView.setTextColor(Color.BLACK);

                            visitorRadio.setChecked(true);
                            applyVisitorColors();
                        }
                    }
                    catch(Exception e) {

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        // Same visitor-mode repaint as the year and month listeners. A day choice
                        // needs no list rebuild.
                        if (visitorMode == true) {

                            TextView spinnerTextView = ((TextView) view);

                            spinnerTextView.setTextColor(Color.BLACK);

                            visitorRadio.setChecked(true);
                            applyVisitorColors();
                        }
                    }
                    catch(Exception e) {

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            natSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Find the RRN prefix of the chosen nationality
                    String chosenNat = natSpinner1.getSelectedItem().toString();

                    // Stays "" when the chosen label matches no entry, as with the placeholder.
                    // The loop does not stop at a match, so when labels repeat the last prefix
                    // wins. Every selection, including one made by resetForm, overwrites whatever
                    // the user typed in slip part 1.
                    String rrnPrefix = "";

                    if (AppState.parNatList != null) {
                        try {
                            for (int i = 0; i < AppState.parNatList.length(); i++) {
                                JSONObject json = new JSONObject(AppState.parNatList.getString(i));

                                if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1) {
                                    // Labels are compared case-insensitively in the current
                                    // language, which matches because the spinner was filled using
                                    // the same language setting.
                                    if (((String) json.get("tc")).equalsIgnoreCase(chosenNat)) {

                                        rrnPrefix = (String) json.get("rrnPrefix");
                                    }
                                }
                                else if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                                    if (((String) json.get("sc")).equalsIgnoreCase(chosenNat)) {

                                        rrnPrefix = (String) json.get("rrnPrefix");
                                    }
                                }
                                else {
                                    if (((String) json.get("en")).equalsIgnoreCase(chosenNat)) {

                                        rrnPrefix = (String) json.get("rrnPrefix");
                                    }
                                }
                            }

                            // When parNatList is null this line is never reached, so part 1 keeps its
                            // current text.
                            slipPart1Input.setText(rrnPrefix);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            natSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Repaints the collapsed view black only while the visitor group is active. In
                    // pre-arrival mode, natAdapter2 keeps drawing it grey.
                    if (visitorMode == true) {

                        TextView spinnerTextView = ((TextView) view);

                        spinnerTextView.setTextColor(Color.BLACK);

                        visitorRadio.setChecked(true);
                        applyVisitorColors();
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Cancelling only sets isCancelled and closes the dialog. When the reply later
            // arrives, its handler still runs but skips dialogs and navigation, and the next
            // loading callback clears the flag.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.txtDownloadCancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    isCancelled = true;

                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });

            // Started last, so the timer runs only when all the setup above succeeded.
            startTimeout();
        }
        catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logError("LOG",e.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG",e.getMessage());
        }

        return rootView;
    }

    /**
     * Starts a new service check-in. The uuid's middle part is a fresh timestamp kept for later
     * requests, and the full uuid is stored so onCheckInResponse can match the reply. The body
     * pairs the uuid with the service id entry. Any exception is only logged, so the user sees no
     * error from this method.
     */
    private void requestCheckIn() {

        try {

            String checkInUrl = AppUtils.getServiceCheckInUrl(getActivity());

            // AppState.uuidTimestamp keeps this first timestamp. Later PAR and FV uuids reuse it as
            // their middle part until the next check-in.
            String uuidStr = Long.toString(System.currentTimeMillis());
            AppState.uuidTimestamp = uuidStr;

            // Both parts come from currentTimeMillis read moments apart. The uuid looks like
            // "android_1000_1003", where 1000 is the stored check-in time and 1003 the time of
            // this line.
            AppState.checkInUuid = "android_" + AppState.uuidTimestamp + "_" + Long.toString(System.currentTimeMillis());
            AppUtils.logError("ServiceCheckInUUID", AppState.checkInUuid);

            String jsonString = AppUtils.buildJsonTwoPairs(
                    "uuid", AppState.checkInUuid,
                    AppState.serviceIdKey, AppState.appFpsimEnqName
            ).toString();

            // The task receives the URL first and the JSON body second.
            new CheckInTask(getActivity(), this).execute(new String[]{checkInUrl, jsonString});
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG",e.getMessage());
        }
    }

    /**
     * The Handler is bound to the looper of the thread that calls this, which is the view-building
     * thread here. When the timer fires, the user is sent home with the timeout alert text placed
     * in timeoutAlertMessage.
     */
    private void startTimeout() {
        timeoutHandler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag and message are set before leaving so the home screen can show the
                    // timeout alert. Any exception during navigation is only printed.
                    AppState.timeoutAlertPending = true;
                    AppState.timeoutAlertMessage = getResources().getString(R.string.ManualInput_TIMEOUT_ALERT);
                    replaceFragment(AppState.appManager.newMainControlFragment());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The delay is sessionTimeout seconds converted to milliseconds.
        timeoutHandler.postDelayed(timeoutRunnable, AppState.sessionTimeout * 1000);
    }

    /**
     * Clears any earlier cancel so the reply to this request is handled, then shows the progress
     * dialog.
     */
    @Override
    public void onRequestStart() {
        isCancelled = false;

        progressDialog.show();
    }

    /**
     * Sends a hit count, re-arms the idle timer and resets the form unless told to keep it. It
     * also installs the back-key handler and warns when the device language has changed.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // A hit-count request is sent on every resume while a network is available. The log
            // line is written either way, and any failure here is only printed.
            if(AppState.appManager.isNetworkAvailable()) {
                String countUrl = getResources().getString(R.string.OT_PAR_MANUALINPUT_HIT_COUNT_URL);
                new HitCountTask(getContext()).execute(new String[]{countUrl});
            }

            AppUtils.logInfo("HITCOUNT", "MANUALINPUT_HIT_COUNT");
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // Re-arms the idle timer on each resume; onStop removes it.
        timeoutHandler.postDelayed(timeoutRunnable, AppState.sessionTimeout * 1000);
        AppUtils.hideKeyboard(getActivity());

        // keepManualInputForm is a one-shot flag. When it is set, this resume keeps the entered
        // values and clears the flag, so the next resume resets the form.
        if(AppState.keepManualInputForm == true) {
            AppState.keepManualInputForm = false;
        }
        else {
            // Reset page
            resetForm();
        }

        // Press back button
        getView().setFocusableInTouchMode(true);
        // The root view has to be focusable and focused to receive the back key through its
        // OnKeyListener.
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP handles each back press once instead of on both down
                // and up. Returning true consumes the key, so the activity's own back handling
                // does not run.
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        timeoutHandler.removeCallbacks(timeoutRunnable);
                        AppUtils.hideKeyboard(getActivity());

                        if(AppUtils.hasCamera(getActivity())) {
                            replaceFragment(AppState.appManager.newMainControlFragment());
                        }

                        return true;
                    }
                }

                return false;
            }
        });

        // If the device language differs from the stored language code, a language-changed alert
        // is shown. onShowAlert skips it while isCancelled is true.
        if(!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())) {
            onShowAlert(AppState.appManager.getLanguageChangedMessage(), AppState.parManualInputName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removes the pending timeout so it cannot fire while the screen is not visible; onResume
        // posts it again.
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the background that bindViews set on the cached root view.
        AppState.currentView.setBackgroundDrawable(null);
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Has no methods, so a host only has to declare it to pass the check in onAttach.
     */
    public interface OnFragmentInteractionListener {}

    /**
     * Returns both groups to their starting state: first nationality entry, empty text, current
     * year, month and day placeholders, and the matching prefix in slip part 1. The prefix is
     * looked up after natSpinner1 is set to 0, so it belongs to that entry. With several
     * nationalities, that entry is the placeholder, which has no prefix and leaves part 1 empty.
     */
    private void resetForm() {
        natSpinner1.setSelection(0);
        natSpinner2.setSelection(0);
        passNoInput1.setText("");
        slipPart1Input.setText("");
        slipPart2Input.setText("");
        slipPart3Input.setText("");
        slipPart4Input.setText("");
        passNoInput2.setText("");
        // Initialize date
        yearSpinner.setSelection(yearAdapter.getCount() - 1);
        monthSpinner.setSelection(0);
        daySpinner.setSelection(0);

        // Fill initial RRN
        slipPrefix = findRrnPrefix();
        slipPart1Input.setText(slipPrefix);
    }

    /**
     * Makes the pre-arrival group active by setting visitorMode to false, its radio, labels and
     * fields to black, and the visitor group to grey. The shown spinner items are found by the ids
     * spinnerTarget1 to spinnerTarget5; target 1 follows this group and targets 2 to 5 the visitor
     * group. Each lookup has its own try, so a missing item view skips only that one. The last
     * lookup has no inner try, and its failure lands in the outer catch with nothing left undone.
     */
    private void applyPreArrivalColors() {
        // Set before the try so the mode changes even if a view is missing and recolouring throws.
        visitorMode = false;

        try {
            preArrivalRadio.setTextColor(Color.BLACK);

            natLabel1.setTextColor(Color.BLACK);
            passNoInput1.setTextColor(Color.BLACK);
            passNoLabel1.setTextColor(Color.BLACK);
            passNoInput1.setTextColor(Color.BLACK);
            slipLabel1.setTextColor(Color.BLACK);
            slipPart1Input.setTextColor(Color.BLACK);
            slipPart2Input.setTextColor(Color.BLACK);
            slipPart3Input.setTextColor(Color.BLACK);
            slipStartLabel.setTextColor(Color.BLACK);
            slipPart4Input.setTextColor(Color.BLACK);
            slipEndLabel.setTextColor(Color.BLACK);

            visitorRadio.setTextColor(Color.GRAY);

            natLabel2.setTextColor(Color.GRAY);
            passNoLabel2.setTextColor(Color.GRAY);
            passNoInput2.setTextColor(Color.GRAY);
            dobLabel2.setTextColor(Color.GRAY);

            try {
                // findViewById gives null when no view in the tree has this id. The setTextColor
                // call then throws, and the inner catch absorbs it.
                TextView spinnerTextView1 = (TextView) rootView.findViewById(R.id.spinnerTarget1);
                spinnerTextView1.setTextColor(Color.BLACK);
            }
            catch(Exception e2) {

            }

            try {
                TextView spinnerTextView2 = (TextView) rootView.findViewById(R.id.spinnerTarget2);
                spinnerTextView2.setTextColor(Color.GRAY);
            }
            catch(Exception e2) {

            }

            try {
                TextView spinnerTextView3 = (TextView) rootView.findViewById(R.id.spinnerTarget3);
                spinnerTextView3.setTextColor(Color.GRAY);
            }
            catch(Exception e2) {

            }

            try {
                TextView spinnerTextView4 = (TextView) rootView.findViewById(R.id.spinnerTarget4);
                spinnerTextView4.setTextColor(Color.GRAY);
            }
            catch(Exception e2) {

            }

            TextView spinnerTextView5 = (TextView) rootView.findViewById(R.id.spinnerTarget5);
            spinnerTextView5.setTextColor(Color.GRAY);
        }
        catch(Exception e) {

        }
    }

    /**
     * The mirror image of applyPreArrivalColors: it makes the visitor group active and flips every
     * colour.
     */
    private void applyVisitorColors() {
        // Set first, as in applyPreArrivalColors, so submit validates the visitor group even when
        // recolouring fails.
        visitorMode = true;

        try {
            preArrivalRadio.setTextColor(Color.GRAY);

            natLabel1.setTextColor(Color.GRAY);
            passNoInput1.setTextColor(Color.GRAY);
            passNoLabel1.setTextColor(Color.GRAY);
            passNoInput1.setTextColor(Color.GRAY);
            slipLabel1.setTextColor(Color.GRAY);
            slipPart1Input.setTextColor(Color.GRAY);
            slipPart2Input.setTextColor(Color.GRAY);
            slipPart3Input.setTextColor(Color.GRAY);
            slipStartLabel.setTextColor(Color.GRAY);
            slipPart4Input.setTextColor(Color.GRAY);
            slipEndLabel.setTextColor(Color.GRAY);

            visitorRadio.setTextColor(Color.BLACK);

            natLabel2.setTextColor(Color.BLACK);
            passNoLabel2.setTextColor(Color.BLACK);
            passNoInput2.setTextColor(Color.BLACK);
            dobLabel2.setTextColor(Color.BLACK);

            try {
                TextView spinnerTextView1 = (TextView) rootView.findViewById(R.id.spinnerTarget1);
                spinnerTextView1.setTextColor(Color.GRAY);
            }
            catch(Exception e2) {

            }

            try {
                TextView spinnerTextView2 = (TextView) rootView.findViewById(R.id.spinnerTarget2);
                spinnerTextView2.setTextColor(Color.BLACK);
            }
            catch(Exception e2) {

            }

            try {
                TextView spinnerTextView3 = (TextView) rootView.findViewById(R.id.spinnerTarget3);
                spinnerTextView3.setTextColor(Color.BLACK);
            }
            catch(Exception e2) {

            }

            try {
                TextView spinnerTextView4 = (TextView) rootView.findViewById(R.id.spinnerTarget4);
                spinnerTextView4.setTextColor(Color.BLACK);
            }
            catch(Exception e2) {

            }

            TextView spinnerTextView5 = (TextView) rootView.findViewById(R.id.spinnerTarget5);
            spinnerTextView5.setTextColor(Color.BLACK);
        }
        catch(Exception e) {

        }
    }

    /**
     * Sets the activity title, caches the layout's root view in AppState.currentView with the
     * default background, loads the back button drawable and looks up the form's views. It reads
     * rootView, so it has to run after inflation.
     */
    private void bindViews() {
        getActivity().setTitle(getString(R.string.activity_title));

        // Cache root for destroy
        AppState.currentView = rootView.findViewById(R.id.RootView);

        // Load background drawable
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        backButton = (ImageButton) rootView.findViewById(R.id.parManualInput_btnBack);
        backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);

        radioGroup = (RadioGroup) rootView.findViewById(R.id.radioBtnGroup_PAR);
        preArrivalRadio = (RadioButton) rootView.findViewById(R.id.radioBtn_preArrivalRegister);
        visitorRadio = (RadioButton) rootView.findViewById(R.id.radioBtn_visitorUseEChannel);

        natSpinner1 = (Spinner) rootView.findViewById(R.id.spinner_PARManualInput_NAT_1);
        passNoInput1 = (EditText) rootView.findViewById(R.id.editTxt_PARManualInput_PassNo_1);
        slipPart1Input = (EditText) rootView.findViewById(R.id.editTxt_PARManualInput_SlipNo_Part1);
        slipPart2Input = (EditText) rootView.findViewById(R.id.editTxt_PARManualInput_SlipNo_Part2);
        slipPart3Input = (EditText) rootView.findViewById(R.id.editTxt_PARManualInput_SlipNo_Part3);
        slipStartLabel = (TextView) rootView.findViewById(R.id.lbl_PARManualInput_st);
        slipPart4Input = (EditText) rootView.findViewById(R.id.editTxt_PARManualInput_SlipNo_Part4);
        slipEndLabel = (TextView) rootView.findViewById(R.id.lbl_PARManualInput_ed);

        natSpinner2 = (Spinner) rootView.findViewById(R.id.spinner_PARManualInput_NAT_2);
        passNoInput2 = (EditText) rootView.findViewById(R.id.editTxt_PARManualInput_PassNo_2);
        daySpinner = (Spinner) rootView.findViewById(R.id.spinner_PARManualInput_DOB_DD);
        monthSpinner = (Spinner) rootView.findViewById(R.id.spinner_PARManualInput_DOB_MMM);
        yearSpinner = (Spinner) rootView.findViewById(R.id.spinner_PARManualInput_DOB_YYYY);
        resetButton = (Button) rootView.findViewById(R.id.PAR_ManualInput_Btn_Reset);
        submitButton = (Button) rootView.findViewById(R.id.PAR_ManualInput_Btn_Submit);

        natLabel1 = (TextView) rootView.findViewById(R.id.lbl_PARManualInput_NAT_1);
        passNoLabel1 = (TextView) rootView.findViewById(R.id.lbl_PARManualInput_PassNo_1);
        slipLabel1 = (TextView) rootView.findViewById(R.id.lbl_PARManualInput_Slipnumber_1);
        natLabel2 = (TextView) rootView.findViewById(R.id.lbl_PARManualInput_NAT_2);
        passNoLabel2 = (TextView) rootView.findViewById(R.id.lbl_PARManualInput_PassNo_2);
        dobLabel2 = (TextView) rootView.findViewById(R.id.lbl_PARManualInput_DOB_2);
    }

    /**
     * Sends the PAR check. The uuid reuses the check-in timestamp plus the current time and is
     * stored so onPayload can match the reply. The header carries the session id under its
     * configured name, and AppUtils.getNationalityAbbr turns the nationality label into a code.
     * InputValidityTask gets the URL, header and body in that order. Exceptions are only logged
     * here.
     */
    private void requestParCheck(String passportNo, String nationalityValue, String slipNo) {
        try {
            String parCheckUrl = AppUtils.prependBaseUrl(getActivity(), "validityCheckPARbyInput.php");

            // The DEV environment calls the .php script, and every other environment uses the
            // services path.
            if(AppState.currentEnvironment == AppUtils.Environment.DEV) {
                parCheckUrl = AppUtils.prependBaseUrl(getActivity(), "validityCheckPARbyInput.php");
            }
            else {
                parCheckUrl = AppUtils.prependBaseUrl(getActivity(), "services/validityCheckPARbyInput");
            }

            long enquiryDateTime = System.currentTimeMillis();

            // The middle part is the check-in timestamp stored in AppState.uuidTimestamp, and the
            // last part is the current time.
            AppState.parCheckUuid = "android_" + AppState.uuidTimestamp + "_" + Long.toString(enquiryDateTime);
            AppUtils.logInfo("PARCheckByManualUUID", AppState.parCheckUuid);

            JSONObject headerJson = new JSONObject();

            headerJson.put(AppState.sessionIdName, AppState.sessionId);

            String natCode = AppUtils.getNationalityAbbr(nationalityValue);

            // The body holds the uuid, token, slip number, nationality code and passport number.
            // It is built by AppUtils.buildNestedPersonJson with "registrant" as its last
            // argument.
            String jsonString = AppUtils.buildNestedPersonJson(
                    "uuid", AppState.parCheckUuid,
                    "tokenId", AppState.tokenId,
                    "rrn", slipNo,
                    "nationality", natCode,
                    "tdno", passportNo,
                    "registrant"
            ).toString();

            new InputValidityTask(getActivity(), this).execute(new String[]{parCheckUrl, headerJson.toString(), jsonString});
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG",e.getMessage());
        }
    }

    /**
     * Sends the FV check the same way as requestParCheck. It uses AppUtils.getFvNationalityAbbr,
     * the date string from submit, ValidityCheckInputTask and fvCheckUuid, which onData matches.
     */
    private void requestFvCheck(String passportNo, String nationalityValue, String dob) {
        try {
            String fvCheckUrl = AppUtils.prependBaseUrl(getActivity(), "validityCheckFVbyInput.php");

            if(AppState.currentEnvironment == AppUtils.Environment.DEV) {
                fvCheckUrl = AppUtils.prependBaseUrl(getActivity(), "validityCheckFVbyInput.php");
            }
            else {
                fvCheckUrl = AppUtils.prependBaseUrl(getActivity(), "services/validityCheckFVbyInput");
            }

            long enquiryDateTime = System.currentTimeMillis();

            AppState.fvCheckUuid = "android_" + AppState.uuidTimestamp + "_" + Long.toString(enquiryDateTime);
            AppUtils.logInfo("FVCheckByManualUUID", AppState.fvCheckUuid);

            JSONObject headerJson = new JSONObject();

            headerJson.put(AppState.sessionIdName, AppState.sessionId);

            String natCode = AppUtils.getFvNationalityAbbr(nationalityValue);

            // Records the send time of this FV request in AppState.lastRequestTime.
            AppState.lastRequestTime = System.currentTimeMillis();

            String jsonString = AppUtils.buildEnrolmentJson(
                    "uuid", AppState.fvCheckUuid,
                    "tokenId", AppState.tokenId,
                    "natcd", natCode,
                    "tdno", passportNo,
                    "dob", dob
            ).toString();

            new ValidityCheckInputTask(getActivity(), this).execute(new String[]{fvCheckUrl, headerJson.toString(), jsonString});
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG",e.getMessage());
        }
    }

	/**
	 * Same lookup as the nationality spinner listener. It writes the prefix into slip part 1 and
	 * also returns it. The result is "" when nothing matches or when parNatList is null.
	 */
	private String findRrnPrefix() {
        // Find the RRN prefix of the chosen nationality
        String chosenNat = natSpinner1.getSelectedItem().toString();

        String rrnPrefix = "";

        if (AppState.parNatList != null) {
            try {
                // The loop does not stop at a match, so when two entries share a label the later
                // prefix is returned.
                for (int i = 0; i < AppState.parNatList.length(); i++) {
                    JSONObject json = new JSONObject(AppState.parNatList.getString(i));

                    if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1) {
                        if (((String) json.get("tc")).equalsIgnoreCase(chosenNat)) {

                            rrnPrefix = (String) json.get("rrnPrefix");
                        }
                    }
                    else if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                        if (((String) json.get("sc")).equalsIgnoreCase(chosenNat)) {

                            rrnPrefix = (String) json.get("rrnPrefix");
                        }
                    }
                    else {
                        if (((String) json.get("en")).equalsIgnoreCase(chosenNat)) {

                            rrnPrefix = (String) json.get("rrnPrefix");
                        }
                    }
                }

                slipPart1Input.setText(rrnPrefix);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return rrnPrefix;
    }

    /**
     * Shown for the check-in request. It clears any earlier cancel before showing the dialog.
     */
    @Override
    public void showCheckInLoading() {
        isCancelled = false;

        progressDialog.show();
    }

    /**
     * Handles the check-in reply in layers. The body's status label must equal the HTTP OK value,
     * the uuid must match the latest checkInUuid, and then the service error code decides the
     * outcome. E1001 reports a suspended or busy service, and E1002 and E9999 report a busy
     * service with the code. Any other code with a normal status stores the new token and URL and
     * opens the captcha fragment. Every path ends in the finally block, which closes the progress
     * dialog.
     */
    @Override
    public void onCheckInResponse(JSONArray data) {

        try {
            // The reply array's second element holds the JSON body, and its first element is not
            // read here. A value at index 1 that is not a JSONObject throws ClassCastException,
            // caught below.
            JSONObject json = (JSONObject) data.get(1);

            if (json.has(AppState.errorCodeLabel) && json.getString(AppState.errorCodeLabel).equalsIgnoreCase(AppState.httpOkStatus)) {
                // A reply whose uuid differs from the latest check-in uuid, such as one left over
                // from an earlier check-in, falls to the MA9402 error below.
                if (((String) json.get(AppState.uuidKey)).equalsIgnoreCase(AppState.checkInUuid)) {
                    String errorCode = (String) json.get(AppState.errorCodeKey);

                    if (errorCode.equalsIgnoreCase(AppState.errorE1001)) {
                        String serviceStatus = (String) json.get(AppState.serviceStatusKey);

                        // A suspension splits on the maintenance type: urgent, scheduled with an
                        // end time, or any other type, which is shown as busy with MA9999.
                        if (serviceStatus.equalsIgnoreCase(AppState.suspendStatus)) {
                            JSONObject maintenanceInfo = json.getJSONObject(AppState.maintenanceInfoKey);
                            String maintenanceType = (String) maintenanceInfo.get(AppState.typeKey);

                            if (maintenanceType.equalsIgnoreCase(AppState.urgentStatus)) {

                                AppUtils.logInfo("ManualInput", getResources().getString(R.string.SERVICE_STATUS_SUSPEND_URGENT));

                                if (isCancelled == false) showErrorDialog(getResources().getString(R.string.SERVICE_STATUS_SUSPEND_URGENT));
                            } else if (maintenanceType.equalsIgnoreCase(AppState.scheduledStatus)) {
                                long startDateTime = (Long) maintenanceInfo.get(AppState.startDateTimeKey);
                                long endDateTime = (Long) maintenanceInfo.get(AppState.endDateTimeKey);
                                String description = (String) maintenanceInfo.get(AppState.messageKey);

                                // AppUtils.formatSuspendTime builds the scheduled message from the
                                // end time, the language code and two resource texts.
                                String suspendStatusValue = AppUtils.formatSuspendTime(getActivity(), AppState.languageCode, endDateTime, getResources().getString(R.string.SERVICE_STATUS_SUSPEND_SCHEDULED_1), getResources().getString(R.string.SERVICE_STATUS_SUSPEND_SCHEDULED_2));

                                AppUtils.logInfo("ManualInput", suspendStatusValue);

                                if (isCancelled == false) showErrorDialog(suspendStatusValue);
                            } else {

                                String systemBusy = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9999);

                                AppUtils.logError("ManualInput", systemBusy);

                                if (isCancelled == false) showErrorDialog(systemBusy);
                            }
                        } else if (serviceStatus.equalsIgnoreCase(AppState.busyStatus)) {
                            // The busy message is the server error text joined with the error code
                            // by AppUtils.joinWithParens.
                            String systemBusy = AppUtils.joinWithParens(getActivity(), AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), errorCode);

                            AppUtils.logInfo("ManualInput", systemBusy);

                            if (isCancelled == false) showErrorDialog(systemBusy);
                        }
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1002)
                            || errorCode.equalsIgnoreCase(AppState.errorE9999)) {
                        String systemBusy = AppUtils.joinWithParens(getActivity(), AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), errorCode);

                        AppUtils.logError("ManualInput", systemBusy);

                        if (isCancelled == false) showErrorDialog(systemBusy);
                    } else {
                        String resultStatus = (String) json.get(AppState.serviceStatusKey);

                        if (resultStatus.equalsIgnoreCase(AppState.normalStatus)) {
                            // The new token and service URL are stored globally. Later checks then
                            // skip check-in, because AppState.tokenId is no longer blank.
                            AppState.tokenId = (String) json.get(AppState.tokenIdKey);

                            AppState.serviceUrl = (String) json.get(AppState.urlHeadKey);

                            // Clears the stored session id, which requestParCheck and
                            // requestFvCheck send in their request headers.
                            AppState.sessionId = "";

                            // In the UAT environment, one host name in the returned URL is
                            // replaced with a fixed address.
                            if(AppState.currentEnvironment == AppUtils.Environment.UAT) {
                                AppState.serviceUrl = AppState.serviceUrl.replace("uat-webapp.example", "203.0.113.17");
                            }

                            AppUtils.logInfo("ManualInput", "The service is checked in");

                            // On success the user goes to newParCaptchaFragment with the values
                            // captured at submit, not to a PAR or FV request.
                            if (isCancelled == false) replaceFragment(AppState.appManager.newParCaptchaFragment(-8, 1, checkType, "", natValue1, passNoValue1, slipNoValue, slipPart1Value, slipPart2Value, slipPart3Value, slipPart4Value, natValue2, passNoValue2, dobKey, dayValue, monthValue, yearValue));
                        }
                    }
                } else {

                    String dataTransmissionError = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9402);

                    AppUtils.logError("ManualInput", dataTransmissionError);

                    if (isCancelled == false) showErrorDialog(dataTransmissionError);
                }
            } else {
                String unknownError = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9202);

                AppUtils.logError("ManualInput", unknownError);

                if (isCancelled == false) showErrorDialog(unknownError);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logError("LOG",e.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
        finally {
            // Runs on every path, including exceptions, so the progress dialog does not stay open
            // after a check-in reply.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Shows the first argument as the message with a single OK button and ignores any other
     * arguments. Nothing is shown while isCancelled is true.
     */
    @Override
    public void onShowAlert(String... param) {
        if(isCancelled == false) {
            AppState.appManager.setupAlertBuilder(alertBuilder, "", param[0], null, getResources().getString(R.string.txtMsgOK));
            alertBuilder.show();
        }
    }

    /**
     * Same behaviour as onShowAlert, including the isCancelled check.
     */
    @Override
    public void onMessage(String... param) {
        if(isCancelled == false) {
            AppState.appManager.setupAlertBuilder(alertBuilder, "", param[0], null, getResources().getString(R.string.txtMsgOK));
            alertBuilder.show();
        }
    }

    @Override
    public void onNotice(String... param) {
        if(isCancelled == false) {
            AppState.appManager.setupAlertBuilder(alertBuilder, "", param[0], null, getResources().getString(R.string.txtMsgOK));
            alertBuilder.show();
        }
    }

    /**
     * Same as onRequestStart: it clears a previous cancel and shows the progress dialog.
     */
    @Override
    public void onParInputCheckStart() {
        isCancelled = false;

        progressDialog.show();
    }

    /**
     * Handles the FV check reply. It first checks the status label and fvCheckUuid, then the error
     * code picks a retry through check-in, a busy dialog or a result screen. A successful reply
     * with a null expiry date opens the FV result fragment built from the entered values and a
     * no-match text. Otherwise the result is taken from the reply. The finally block closes the
     * progress dialog.
     */
    @Override
    public void onData(JSONArray data) {

        try {
            JSONObject json = (JSONObject) data.get(1);

            if (json.has(AppState.errorCodeLabel) && json.getString(AppState.errorCodeLabel).equalsIgnoreCase(AppState.httpOkStatus)) {
                if (((String) json.get(AppState.uuidKey)).equalsIgnoreCase(AppState.fvCheckUuid)) {
                    String errorCode = (String) json.get(AppState.errorCodeKey);

                    // These three codes lead to a new check-in rather than an error. For example,
                    // with maxFvRetries of 3, the first and second such replies start a check-in,
                    // and the third shows MA9701 and resets the counter. While isCancelled is
                    // true, the reply is ignored and the counter does not change.
                    if (errorCode.equalsIgnoreCase(AppState.errorE1000)
                            || errorCode.equalsIgnoreCase(AppState.errorE1003)
                            || errorCode.equalsIgnoreCase(AppState.errorE1006)) {
                        if(isCancelled == false) {
                            fvRetryCount++;

                            if(fvRetryCount < AppState.maxFvRetries) {
                                // A check-in that succeeds opens the captcha fragment through
                                // onCheckInResponse. It does not resend the FV check by itself.
                                requestCheckIn();
                            }
                            else {
                                fvRetryCount = 0;

                                String systemBusy = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9701);

                                showErrorDialog(systemBusy);
                            }
                        }
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1002)
                            || errorCode.equalsIgnoreCase(AppState.errorE9999)
                            || errorCode.equalsIgnoreCase(AppState.errorE1004)) {
                        String systemBusy = AppUtils.joinWithParens(getActivity(), AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), errorCode);

                        AppUtils.logError("ManualInput", systemBusy);

                        if (isCancelled == false) showErrorDialog(systemBusy);
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1005)) {
                        // The extended code stays "" when its key is absent or JSON null.
                        // AppUtils.joinWithParensDash adds it after the error code.
                        String extErrorCode = "";

                        if(json.has(AppState.parErrorCodeKey) && json.get(AppState.parErrorCodeKey) != JSONObject.NULL) {
                            extErrorCode = (String) json.get(AppState.parErrorCodeKey);
                        }

                        String systemBusy = AppUtils.joinWithParensDash(getActivity(), AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), errorCode, extErrorCode);

                        AppUtils.logError("ManualInput", systemBusy);

                        if (isCancelled == false) showErrorDialog(systemBusy);
                    } else {
                        android.support.v4.app.Fragment targetFragment;

                        String nationality = "";
                        String dob = "";
                        String tdNo = "";

                        long enquiryDate = 0;
                        long expiryDate  = 0;

                        if (json.has(AppState.fvValidityCheckKey)) {
                            JSONObject fvObject = json.getJSONObject(AppState.fvValidityCheckKey);

                            // The enquiry date is read before the expiry check, so both the
                            // no-match result and the match result show it.
                            enquiryDate = fvObject.getLong(AppState.fvEnquiryDateKey);

                            // A JSON null expiry date means no matching record was found.
                            if (fvObject.get(AppState.fvExpiryDateKey) == JSONObject.NULL) {
                                String noMatch = getResources().getString(R.string.FV_NO_MATCH_RECORD);

                                if (isCancelled == false) {
                                    AppState.fvResultSource = AppUtils.PageType.PARManualInput;

                                    // These locals shadow the fields of the same name. The stored
                                    // day and month pass through AppUtils.mapZeroToDash and
                                    // AppUtils.monthAbbr and are joined with the year by spaces.
                                    String dayValue = AppUtils.mapZeroToDash(this.dayValue);
                                    String monthValue = AppUtils.monthAbbr(this.monthValue);

                                    String displayDob = dayValue + " " + monthValue + " " + yearValue;

                                    // The expiry date is passed as 0 because the reply has none.
                                    targetFragment = AppState.appManager.newFvResultFragment(passNoValue2, natValue2, displayDob, noMatch, enquiryDate, 0);

                                    replaceFragment(targetFragment);
                                }
                            } else {
                                // Each of these reads throws if its key is missing. The catch
                                // below logs the error and no result is shown.
                                expiryDate  = fvObject.getLong(AppState.fvExpiryDateKey);
                                tdNo = (String) fvObject.get(AppState.tdNoKey);
                                nationality = AppUtils.getFvNationalityName((String) fvObject.get(AppState.natCodeKey));
                                dob = (String) fvObject.get(AppState.dobKey);

                                if (isCancelled == false) {
                                    AppState.fvResultSource = AppUtils.PageType.PARManualInput;

                                    targetFragment = AppState.appManager.newFvResultFragment(tdNo, nationality, dob, "", enquiryDate, expiryDate);

                                    replaceFragment(targetFragment);
                                }
                            }
                        }
                    }
                } else {
                    String dataTransmissionError = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9408);

                    AppUtils.logError("ManualInput", dataTransmissionError);

                    if (isCancelled == false) showErrorDialog(dataTransmissionError);
                }
            } else {
                String unknownError = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9208);

                AppUtils.logError("ManualInput", unknownError);

                if (isCancelled == false) showErrorDialog(unknownError);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logError("LOG",e.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
        finally {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Handles the PAR check reply. The structure matches onData, but this path uses parRetryCount,
     * maxParRetries and MA9206, MA9406 and MA9701.
     */
    @Override
    public void onPayload(JSONArray data) {

        try {
            JSONObject json = (JSONObject) data.get(1);

            if (json.has(AppState.errorCodeLabel) && json.getString(AppState.errorCodeLabel).equalsIgnoreCase(AppState.httpOkStatus)) {
                if (((String) json.get(AppState.uuidKey)).equalsIgnoreCase(AppState.parCheckUuid)) {
                    String errorCode = (String) json.get(AppState.errorCodeKey);

                    if (errorCode.equalsIgnoreCase(AppState.errorE1000)
                            || errorCode.equalsIgnoreCase(AppState.errorE1003)
                            || errorCode.equalsIgnoreCase(AppState.errorE1006)) {
                        if(isCancelled == false) {

                            // Same retry scheme as onData, using maxParRetries. A check-in that
                            // succeeds then opens the captcha fragment instead of repeating the
                            // PAR check.
                            parRetryCount++;

                            if(parRetryCount < AppState.maxParRetries) {
                                requestCheckIn();
                            }
                            else {
                                parRetryCount = 0;

                                String systemBusy = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9701);

                                showErrorDialog(systemBusy);
                            }
                        }
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1002)
                            || errorCode.equalsIgnoreCase(AppState.errorE9999)
                            || errorCode.equalsIgnoreCase(AppState.errorE1004)) {
                        String systemBusy = AppUtils.joinWithParens(getActivity(), AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), errorCode);

                        AppUtils.logError("PARByInput", systemBusy);

                        if (isCancelled == false) showErrorDialog(systemBusy);
                    } else if (errorCode.equalsIgnoreCase(AppState.errorE1005)) {
                        String extErrorCode = "";

                        if(json.has(AppState.parErrorCodeKey) && json.get(AppState.parErrorCodeKey) != JSONObject.NULL) {
                            extErrorCode = (String) json.get(AppState.parErrorCodeKey);
                        }

                        String systemBusy = AppUtils.joinWithParensDash(getActivity(), AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), errorCode, extErrorCode);

                        AppUtils.logError("PARByInput", systemBusy);

                        if (isCancelled == false) showErrorDialog(systemBusy);
                    } else {
                        android.support.v4.app.Fragment targetFragment;

                        String surname = "";
                        String givenName = "";
                        String nationality = "";
                        String dob = "";
                        String tdNo = "";
                        String tdPlace = "";
                        String tdExpiry = "";
                        String rrn = "";

                        long enquiryDate = 0;
                        long expiryDate  = 0;

                        if (json.has(AppState.parValidityCheckKey)) {
                            JSONObject parObject = json.getJSONObject(AppState.parValidityCheckKey);

                            enquiryDate = parObject.getLong(AppState.enquiryDateKey);

                            // A JSON null registrant means no matching record. The result fragment
                            // is then built from the entered passport number, nationality 1 and
                            // slip number.
                            if (parObject.get(AppState.registrantKey) == JSONObject.NULL) {
                                String noMatch = getResources().getString(R.string.PAR_NO_MATCH_RECORD);

                                if (isCancelled == false) {
                                    AppState.parResultSource = AppUtils.PageType.PARManualInput;

                                    targetFragment = AppState.appManager.newParResultFragment(passNoValue1, natValue1, slipNoValue, noMatch, enquiryDate, 0);

                                    replaceFragment(targetFragment);
                                }
                            } else {
                                expiryDate  = parObject.getLong(AppState.registrationExpiryKey);
                                rrn = (String) parObject.get(AppState.rrnKey);

                                if (parObject.has(AppState.registrantKey)) {
                                    JSONObject registrantObject = parObject.getJSONObject(AppState.registrantKey);

                                    surname = (String) registrantObject.get(AppState.surnameKey);
                                    givenName = (String) registrantObject.get(AppState.givenNameKey);

                                    nationality = AppUtils.getNationalityName((String) registrantObject.get(AppState.nationalityKey));
                                    dob = (String) registrantObject.get(AppState.dobKey);

                                    // A null travel document number in the reply falls back to the
                                    // passport number entered at submit.
                                    if(registrantObject.get(AppState.tdNoKey) != JSONObject.NULL) {
                                        tdNo = (String) registrantObject.get(AppState.tdNoKey);
                                    }
                                    else {
                                        tdNo = passNoValue1;
                                    }

                                    // The place of issue comes from the first of the three keys
                                    // that is present and not JSON null, and stays "" when none
                                    // is.
                                    if(registrantObject.has(AppState.tdPlaceOfIssueKey) && registrantObject.get(AppState.tdPlaceOfIssueKey) != JSONObject.NULL) {
                                        tdPlace = (String) registrantObject.get(AppState.tdPlaceOfIssueKey);
                                    }
                                    else if(registrantObject.has(AppState.tdPlaceOfIssueOtherKey) && registrantObject.get(AppState.tdPlaceOfIssueOtherKey) != JSONObject.NULL) {
                                        tdPlace = (String) registrantObject.get(AppState.tdPlaceOfIssueOtherKey);
                                    }
                                    else if(registrantObject.has(AppState.tdPlaceOfIssueOtherOutsideKey) && registrantObject.get(AppState.tdPlaceOfIssueOtherOutsideKey) != JSONObject.NULL) {
                                        tdPlace = (String) registrantObject.get(AppState.tdPlaceOfIssueOtherOutsideKey);
                                    }

                                    tdExpiry = (String) registrantObject.get(AppState.tdExpiryKey);
                                }

                                if (isCancelled == false) {
                                    AppState.parConfirmationSource = AppUtils.PageType.PARManualInput;

                                    targetFragment = AppState.appManager.newParConfirmationFragment(tdNo, nationality, surname, givenName, dob, tdPlace, tdExpiry, rrn, enquiryDate, expiryDate);

                                    replaceFragment(targetFragment);
                                }
                            }
                        }
                    }
                } else {
                    String dataTransmissionError = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9406);

                    AppUtils.logError("PARByInput", dataTransmissionError);

                    if (isCancelled == false) showErrorDialog(dataTransmissionError);
                }
            } else {
                String unknownError = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9206);

                AppUtils.logError("PARByInput", unknownError);

                if (isCancelled == false) showErrorDialog(unknownError);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logError("LOG",e.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
        finally {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Rebuilds the month list for the chosen year: the current year gets the placeholder plus
     * months up to currentMonth, and any other year gets all twelve. Language settings 1 and 2 use
     * "--" and numbers, and every other setting uses "---" and English abbreviations, matching
     * populateMonthList. The earlier position is then restored, clamped to the last entry. For
     * example, with currentMonth 5 and position 9 before, the list has 6 entries, so position 5 is
     * selected.
     */
    private void updateMonthOptions(int index, int chosenYear) {


        if(chosenYear == currentYear) {
            if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1 || AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                if(currentMonth == 1) {
                    monthAdapter.clear();
                    monthAdapter.add("--");
                    monthAdapter.add("01");
                }
                else if(currentMonth == 2) {
                    monthAdapter.clear();
                    monthAdapter.add("--");
                    monthAdapter.add("01");
                    monthAdapter.add("02");
                }
                else if(currentMonth == 3) {
                    monthAdapter.clear();
                    monthAdapter.add("--");
                    monthAdapter.add("01");
                    monthAdapter.add("02");
                    monthAdapter.add("03");
                }
                else if(currentMonth == 4) {
                    monthAdapter.clear();
                    monthAdapter.add("--");
                    monthAdapter.add("01");
                    monthAdapter.add("02");
                    monthAdapter.add("03");
                    monthAdapter.add("04");
                }
                else if(currentMonth == 5) {
                    monthAdapter.clear();
                    monthAdapter.add("--");
                    monthAdapter.add("01");
                    monthAdapter.add("02");
                    monthAdapter.add("03");
                    monthAdapter.add("04");
                    monthAdapter.add("05");
                }
                else if(currentMonth == 6) {
                    monthAdapter.clear();
                    monthAdapter.add("--");
                    monthAdapter.add("01");
                    monthAdapter.add("02");
                    monthAdapter.add("03");
                    monthAdapter.add("04");
                    monthAdapter.add("05");
                    monthAdapter.add("06");
                }
                else if(currentMonth == 7) {
                    monthAdapter.clear();
                    monthAdapter.add("--");
                    monthAdapter.add("01");
                    monthAdapter.add("02");
                    monthAdapter.add("03");
                    monthAdapter.add("04");
                    monthAdapter.add("05");
                    monthAdapter.add("06");
                    monthAdapter.add("07");
                }
                else if(currentMonth == 8) {
                    monthAdapter.clear();
                    monthAdapter.add("--");
                    monthAdapter.add("01");
                    monthAdapter.add("02");
                    monthAdapter.add("03");
                    monthAdapter.add("04");
                    monthAdapter.add("05");
                    monthAdapter.add("06");
                    monthAdapter.add("07");
                    monthAdapter.add("08");
                }
                else if(currentMonth == 9) {
                    monthAdapter.clear();
                    monthAdapter.add("--");
                    monthAdapter.add("01");
                    monthAdapter.add("02");
                    monthAdapter.add("03");
                    monthAdapter.add("04");
                    monthAdapter.add("05");
                    monthAdapter.add("06");
                    monthAdapter.add("07");
                    monthAdapter.add("08");
                    monthAdapter.add("09");
                }
                else if(currentMonth == 10) {
                    monthAdapter.clear();
                    monthAdapter.add("--");
                    monthAdapter.add("01");
                    monthAdapter.add("02");
                    monthAdapter.add("03");
                    monthAdapter.add("04");
                    monthAdapter.add("05");
                    monthAdapter.add("06");
                    monthAdapter.add("07");
                    monthAdapter.add("08");
                    monthAdapter.add("09");
                    monthAdapter.add("10");
                }
                else if(currentMonth == 11) {
                    monthAdapter.clear();
                    monthAdapter.add("--");
                    monthAdapter.add("01");
                    monthAdapter.add("02");
                    monthAdapter.add("03");
                    monthAdapter.add("04");
                    monthAdapter.add("05");
                    monthAdapter.add("06");
                    monthAdapter.add("07");
                    monthAdapter.add("08");
                    monthAdapter.add("09");
                    monthAdapter.add("10");
                    monthAdapter.add("11");
                }
                else if(currentMonth == 12) {
                    monthAdapter.clear();
                    monthAdapter.add("--");
                    monthAdapter.add("01");
                    monthAdapter.add("02");
                    monthAdapter.add("03");
                    monthAdapter.add("04");
                    monthAdapter.add("05");
                    monthAdapter.add("06");
                    monthAdapter.add("07");
                    monthAdapter.add("08");
                    monthAdapter.add("09");
                    monthAdapter.add("10");
                    monthAdapter.add("11");
                    monthAdapter.add("12");
                }
            }
            else {
                if(currentMonth == 1) {
                    monthAdapter.clear();
                    monthAdapter.add("---");
                    monthAdapter.add("JAN");
                }
                else if(currentMonth == 2) {
                    monthAdapter.clear();
                    monthAdapter.add("---");
                    monthAdapter.add("JAN");
                    monthAdapter.add("FEB");
                }
                else if(currentMonth == 3) {
                    monthAdapter.clear();
                    monthAdapter.add("---");
                    monthAdapter.add("JAN");
                    monthAdapter.add("FEB");

                    monthAdapter.add("MAR");
                }
                else if(currentMonth == 4) {
                    monthAdapter.clear();
                    monthAdapter.add("---");
                    monthAdapter.add("JAN");
                    monthAdapter.add("FEB");

                    monthAdapter.add("MAR");
                    monthAdapter.add("APR");
                }
                else if(currentMonth == 5) {
                    monthAdapter.clear();
                    monthAdapter.add("---");
                    monthAdapter.add("JAN");
                    monthAdapter.add("FEB");

                    monthAdapter.add("MAR");
                    monthAdapter.add("APR");
                    monthAdapter.add("MAY");
                }
                else if(currentMonth == 6) {
                    monthAdapter.clear();
                    monthAdapter.add("---");
                    monthAdapter.add("JAN");
                    monthAdapter.add("FEB");

                    monthAdapter.add("MAR");
                    monthAdapter.add("APR");
                    monthAdapter.add("MAY");
                    monthAdapter.add("JUN");
                }
                else if(currentMonth == 7) {
                    monthAdapter.clear();
                    monthAdapter.add("---");
                    monthAdapter.add("JAN");
                    monthAdapter.add("FEB");

                    monthAdapter.add("MAR");
                    monthAdapter.add("APR");
                    monthAdapter.add("MAY");
                    monthAdapter.add("JUN");

                    monthAdapter.add("JUL");
                }
                else if(currentMonth == 8) {
                    monthAdapter.clear();
                    monthAdapter.add("---");
                    monthAdapter.add("JAN");
                    monthAdapter.add("FEB");

                    monthAdapter.add("MAR");
                    monthAdapter.add("APR");
                    monthAdapter.add("MAY");
                    monthAdapter.add("JUN");

                    monthAdapter.add("JUL");
                    monthAdapter.add("AUG");
                }
                else if(currentMonth == 9) {
                    monthAdapter.clear();
                    monthAdapter.add("---");
                    monthAdapter.add("JAN");
                    monthAdapter.add("FEB");

                    monthAdapter.add("MAR");
                    monthAdapter.add("APR");
                    monthAdapter.add("MAY");
                    monthAdapter.add("JUN");

                    monthAdapter.add("JUL");
                    monthAdapter.add("AUG");

                    monthAdapter.add("SEP");
                }
                else if(currentMonth == 10) {
                    monthAdapter.clear();
                    monthAdapter.add("---");
                    monthAdapter.add("JAN");
                    monthAdapter.add("FEB");

                    monthAdapter.add("MAR");
                    monthAdapter.add("APR");
                    monthAdapter.add("MAY");
                    monthAdapter.add("JUN");

                    monthAdapter.add("JUL");
                    monthAdapter.add("AUG");
                    monthAdapter.add("SEP");

                    monthAdapter.add("OCT");
                }
                else if(currentMonth == 11) {
                    monthAdapter.clear();
                    monthAdapter.add("---");
                    monthAdapter.add("JAN");
                    monthAdapter.add("FEB");

                    monthAdapter.add("MAR");
                    monthAdapter.add("APR");
                    monthAdapter.add("MAY");
                    monthAdapter.add("JUN");

                    monthAdapter.add("JUL");
                    monthAdapter.add("AUG");
                    monthAdapter.add("SEP");
                    monthAdapter.add("OCT");

                    monthAdapter.add("NOV");
                }
                else if(currentMonth == 12) {
                    monthAdapter.clear();
                    monthAdapter.add("---");
                    monthAdapter.add("JAN");
                    monthAdapter.add("FEB");

                    monthAdapter.add("MAR");
                    monthAdapter.add("APR");
                    monthAdapter.add("MAY");
                    monthAdapter.add("JUN");

                    monthAdapter.add("JUL");
                    monthAdapter.add("AUG");
                    monthAdapter.add("SEP");
                    monthAdapter.add("OCT");

                    monthAdapter.add("NOV");
                    monthAdapter.add("DEC");
                }
            }
        }
        else {
            if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1 || AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                monthAdapter.clear();
                monthAdapter.add("--");
                monthAdapter.add("01");
                monthAdapter.add("02");
                monthAdapter.add("03");
                monthAdapter.add("04");
                monthAdapter.add("05");
                monthAdapter.add("06");
                monthAdapter.add("07");
                monthAdapter.add("08");
                monthAdapter.add("09");
                monthAdapter.add("10");
                monthAdapter.add("11");
                monthAdapter.add("12");
            }
            else {
                monthAdapter.clear();
                monthAdapter.add("---");
                monthAdapter.add("JAN");

                monthAdapter.add("FEB");
                monthAdapter.add("MAR");
                monthAdapter.add("APR");
                monthAdapter.add("MAY");
                monthAdapter.add("JUN");

                monthAdapter.add("JUL");
                monthAdapter.add("AUG");
                monthAdapter.add("SEP");
                monthAdapter.add("OCT");

                monthAdapter.add("NOV");
                monthAdapter.add("DEC");
            }
        }

        if(index > (monthAdapter.getCount()-1)) {
            monthSpinner.setSelection(monthAdapter.getCount()-1);
        }
        else {
            monthSpinner.setSelection(index);
        }
    }

    /**
     * Rebuilds the day list from the month and year shown in the spinners, always starting with
     * "--". In the current year and month, days run up to currentDay. Otherwise the month's length
     * is used, with the placeholder month counted as 31 days and February checked for a leap year.
     */
    private void updateDayOptions() {
        String chosenMonth = monthSpinner.getSelectedItem().toString();
        int chosenYear = Integer.valueOf(yearSpinner.getSelectedItem().toString());

        Integer monthValue = 0;

        // Numeric labels are parsed directly, with the placeholder giving 0. English labels go
        // through monthToNumber, whose "00" for the placeholder also parses to 0.
        if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1 || AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
            if(chosenMonth.equalsIgnoreCase("--") || chosenMonth.equalsIgnoreCase("---")) {
                monthValue = 0;
            }
            else {
                monthValue = Integer.valueOf(chosenMonth);
            }
        }
        else {
            monthValue = Integer.valueOf(monthToNumber(chosenMonth));
        }

        AppUtils.logInfo("BBB", String.valueOf(monthValue));
        AppUtils.logInfo("BBB", String.valueOf(chosenYear));


        // monthValue is an Integer and currentMonth an int, so == unboxes and compares numbers.
        // For example, in the current year and month with currentDay 17, the list is "--" followed
        // by "01" to "17", 18 entries.
        if(chosenYear == currentYear && monthValue == currentMonth) {
            dayAdapter.clear();

            dayAdapter.add("--");

            for (int i = 1; i <= currentDay; i++) {
                dayAdapter.add(String.format("%02d", i));
            }
        }
        else {
            if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1 || AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
                // Labels not in the 31-day or 30-day lists fall to the last branch, and in each
                // label style only February remains for it.
                if (chosenMonth.equalsIgnoreCase("--") || chosenMonth.equalsIgnoreCase("01") || chosenMonth.equalsIgnoreCase("03") || chosenMonth.equalsIgnoreCase("05") || chosenMonth.equalsIgnoreCase("07") || chosenMonth.equalsIgnoreCase("08") || chosenMonth.equalsIgnoreCase("10") || chosenMonth.equalsIgnoreCase("12")) {
                    dayAdapter.clear();

                    dayAdapter.add("--");

                    for (int i = 1; i <= 31; i++) {
                        dayAdapter.add(String.format("%02d", i));
                    }
                } else if (chosenMonth.equalsIgnoreCase("04") || chosenMonth.equalsIgnoreCase("06") || chosenMonth.equalsIgnoreCase("09") || chosenMonth.equalsIgnoreCase("11")) {
                    dayAdapter.clear();

                    dayAdapter.add("--");

                    for (int i = 1; i <= 30; i++) {
                        dayAdapter.add(String.format("%02d", i));
                    }
                } else {
                    int chosenYear1 = Integer.valueOf(yearSpinner.getSelectedItem().toString());

                    // GregorianCalendar.isLeapYear applies the Gregorian rule for these years, so
                    // 2000 gives 29 days and 1900 gives 28.
                    if (new GregorianCalendar().isLeapYear(chosenYear1)) {
                        dayAdapter.clear();

                        dayAdapter.add("--");

                        for (int i = 1; i <= 29; i++) {
                            dayAdapter.add(String.format("%02d", i));
                        }
                    } else {
                        dayAdapter.clear();

                        dayAdapter.add("--");

                        for (int i = 1; i <= 28; i++) {
                            dayAdapter.add(String.format("%02d", i));
                        }
                    }
                }
            } else {
                if (chosenMonth.equalsIgnoreCase("---") || chosenMonth.equalsIgnoreCase("JAN") || chosenMonth.equalsIgnoreCase("MAR") || chosenMonth.equalsIgnoreCase("MAY") || chosenMonth.equalsIgnoreCase("JUL") || chosenMonth.equalsIgnoreCase("AUG") || chosenMonth.equalsIgnoreCase("OCT") || chosenMonth.equalsIgnoreCase("DEC")) {
                    dayAdapter.clear();

                    dayAdapter.add("--");

                    for (int i = 1; i <= 31; i++) {
                        dayAdapter.add(String.format("%02d", i));
                    }
                } else if (chosenMonth.equalsIgnoreCase("APR") || chosenMonth.equalsIgnoreCase("JUN") || chosenMonth.equalsIgnoreCase("SEP") || chosenMonth.equalsIgnoreCase("NOV")) {
                    dayAdapter.clear();

                    dayAdapter.add("--");

                    for (int i = 1; i <= 30; i++) {
                        dayAdapter.add(String.format("%02d", i));
                    }
                } else {
                    int chosenYear2 = Integer.valueOf(yearSpinner.getSelectedItem().toString());

                    if (new GregorianCalendar().isLeapYear(chosenYear2)) {
                        dayAdapter.clear();

                        dayAdapter.add("--");

                        for (int i = 1; i <= 29; i++) {
                            dayAdapter.add(String.format("%02d", i));
                        }
                    } else {
                        dayAdapter.clear();

                        dayAdapter.add("--");

                        for (int i = 1; i <= 28; i++) {
                            dayAdapter.add(String.format("%02d", i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the day placeholder "--" to "00" and returns any other day label unchanged; for
     * example, "07" stays "07".
     */
    private String dayOrZero(String value) {
        if(value.equals("--")) {
            return "00";
        }

        return value;
    }

    /**
     * Matches are exact and case-sensitive. Either placeholder gives "00" and an English
     * abbreviation its two-digit number, such as "MAR" to "03". Anything else, including the
     * numeric labels "01" to "12", is returned unchanged, so every label this screen produces ends
     * up as two digits.
     */
    private String monthToNumber(String value) {
        if(value.equals("--") || value.equals("---")) {
            return "00";
        }
        else if(value.equals("JAN")) {
            return "01";
        }
        else if(value.equals("FEB")) {
            return "02";
        }
        else if(value.equals("MAR")) {
            return "03";
        }
        else if(value.equals("APR")) {
            return "04";
        }
        else if(value.equals("MAY")) {
            return "05";
        }
        else if(value.equals("JUN")) {
            return "06";
        }
        else if(value.equals("JUL")) {
            return "07";
        }
        else if(value.equals("AUG")) {
            return "08";
        }
        else if(value.equals("SEP")) {
            return "09";
        }
        else if(value.equals("OCT")) {
            return "10";
        }
        else if(value.equals("NOV")) {
            return "11";
        }
        else if(value.equals("DEC")) {
            return "12";
        }

        return value;
    }

    /**
     * Builds the initial 13-entry month list, with the placeholder at position 0 and month n at
     * position n. updateMonthOptions relies on this layout when it restores a position in a
     * rebuilt list.
     */
    private void populateMonthList() {
        if(AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1 || AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2) {
            monthList.add("--");
            monthList.add("01");
            monthList.add("02");
            monthList.add("03");
            monthList.add("04");
            monthList.add("05");
            monthList.add("06");
            monthList.add("07");
            monthList.add("08");
            monthList.add("09");
            monthList.add("10");
            monthList.add("11");
            monthList.add("12");
        }
        else {
            monthList.add("---");
            monthList.add("JAN");
            monthList.add("FEB");
            monthList.add("MAR");
            monthList.add("APR");
            monthList.add("MAY");
            monthList.add("JUN");
            monthList.add("JUL");
            monthList.add("AUG");
            monthList.add("SEP");
            monthList.add("OCT");
            monthList.add("NOV");
            monthList.add("DEC");
        }
    }

    /**
     * Used for input errors. Pressing OK only hides the keyboard, so the user stays on the form to
     * correct it. Exceptions inside the callback are printed and logged.
     */
    private void showConfirmDialog(String dialogMessage) {

        Runnable successCallback = new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.hideKeyboard(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.logError("ZBar", e.getMessage());
                }
            }
        };

        AppUtils.showConfirmDialog(getActivity(), dialogMessage, successCallback);
    }

    /**
     * Used for service errors. Pressing OK resets statusFlag to 0 and always leaves this screen
     * for the home fragment.
     */
    private void showErrorDialog(String dialogMessage) {

        Runnable successCallback = new Runnable() {
            @Override
            public void run() {
                try {
                    AppState.statusFlag = 0;
                    replaceFragment(AppState.appManager.newMainControlFragment());
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.logError("ZBar", e.getMessage());
                }
            }
        };

        AppUtils.showConfirmDialog(getActivity(), dialogMessage, successCallback);
    }
}
