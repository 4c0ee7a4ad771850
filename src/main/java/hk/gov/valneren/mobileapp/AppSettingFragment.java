/*
 * Builds the app settings screen. It loads the saved language, profile, reminder and text-size
 * indexes through AppState.appManager, shows each one as a row label, and lets the user change
 * them through context menus opened by tapping the rows. onCreate reads the first-initialization
 * argument, onCreateView inflates the layout, runs initViews and wires the click listeners, and
 * onCreateContextMenu and onContextItemSelected show the choices and apply them. Profile, reminder
 * and text-size choices are saved at once. A language choice goes through reloadWithLanguage,
 * which may rebuild the fragment, and it also moves the news topic subscription. The info rows and
 * the Back and Start buttons leave the screen through replaceFragment.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

/**
 * "App Setting" screen
 */
public class AppSettingFragment extends BaseFragment {
    /**
     * Set in onAttach from the host activity and cleared again in onDetach.
     */
    private OnFragmentInteractionListener listener;

    TextView languageText;
    TextView profileText;
    TextView reminderText;
    TextView textSizeText;

    /**
     * Indexes of the current choices, as the label switches read them: language 0 English, 1
     * traditional Chinese, 2 simplified Chinese; profile 0 resident, 1 visitor; reminder 0 off, 1
     * on; text size 0 small, 1 medium, 2 large. Any other value gets each label's default text.
     */
    int languageIndex;
    int profileIndex;
    int reminderIndex;
    int textSizeIndex;
    String savedLanguageCode;
    String languageCode;

    TableRow languageRow;
    TableRow profileRow;
    TableRow reminderRow;
    TableRow textSizeRow;
    TableRow aboutRow;
    TableRow disclaimerRow;
    TableRow privacyPolicyRow;
    TableRow copyrightRow;
    ImageButton backButton;
    Drawable backDrawable;
    Button startButton;

    /**
     * True only when onCreate finds the "FirstInitialization" argument set. It decides whether
     * Start or Back is shown and is passed on to any rebuilt settings fragment.
     */
    Boolean firstInitialization = false;
    /**
     * Root of the inflated layout. initViews finds every row, label and button inside it, so it
     * must be assigned before initViews runs.
     */
    View fragmentView;

    private void reloadWithLanguage() {
        // The fragment is rebuilt only when changeLanguageIfNeeded returns true. The first-initialization
        // flag is passed on under the same "FirstInitialization" key that onCreate reads, so the
        // new instance keeps Start shown and Back hidden.
        if (AppState.appManager.changeLanguageIfNeeded(getActivity(), AppState.preferences, savedLanguageCode, languageCode, languageIndex)) {
            // This creates the fragment directly, while onResume gets its replacement from
            // appManager.newAppSettingFragment().
            android.support.v4.app.Fragment fragment = new AppSettingFragment();
            if (firstInitialization) {
                Bundle args = new Bundle();
                args.putBoolean("FirstInitialization", true);

                fragment.setArguments(args);
            }

            // The new settings fragment replaces whatever is in the flContent container. Commit
            // schedules the transaction, so this instance keeps running the rest of the caller's
            // code.
            getFragmentManager().beginTransaction()
                    .replace(R.id.flContent, fragment)
                    .commit();
        }
    }

    private void saveProfile() {
        //Persist the selected profile index
        AppState.appManager.saveProfileSetting(AppState.preferences, profileIndex);
    }

    private void saveReminder() {
        //Persist the selected reminder index
        AppState.appManager.saveReminderSetting(AppState.preferences, reminderIndex);
    }

    /**
     * Saves the text-size index. The context menu handler calls this before refreshing the label,
     * so the stored value and the shown text agree.
     */
    private void saveTextSize() {
        AppState.appManager.saveTextsizeSetting(AppState.preferences, textSizeIndex);
    }

    /**
     * Requires fragmentView to be inflated and the fragment to be attached, because it uses
     * getActivity() for the title and the side menu.
     */
    private void initViews() {
        //Load the saved setting indexes and the code of the current language
        languageIndex = AppState.appManager.getLanguagePref(AppState.preferences);
        // languageCode starts equal to the saved code and changes only when a language item is
        // picked. Both codes are then handed to changeLanguageIfNeeded.
        savedLanguageCode = AppState.appManager.getLanguageCode(languageIndex);
        languageCode = savedLanguageCode;
        profileIndex = AppState.appManager.getProfileSetting(AppState.preferences);
        reminderIndex = AppState.appManager.getReminderSetting(AppState.preferences);
        textSizeIndex = AppState.appManager.getTextsizeSetting(AppState.preferences);

        getActivity().setTitle(getString(R.string.activity_title));

        // The root view is published through AppState.currentView. onDestroy later clears the
        // background that is set here.
        AppState.currentView = fragmentView.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        languageRow = (TableRow)fragmentView.findViewById(R.id.appSetting_tblHeader1_content1_lang);
        // Registering a row lets openContextMenu on that row reach onCreateContextMenu below,
        // where the row is matched by identity.
        registerForContextMenu(languageRow);
        profileRow = (TableRow)fragmentView.findViewById(R.id.appSetting_tblHeader1_content2_profile);
        registerForContextMenu(profileRow);
        reminderRow = (TableRow)fragmentView.findViewById(R.id.appSetting_tblHeader1_content3_reminder);
        registerForContextMenu(reminderRow);
        // The reminder row stays registered and its label is still filled in, but it is hidden, so
        // no tap can open the reminder menu.
        reminderRow.setVisibility(View.GONE);
        textSizeRow = (TableRow)fragmentView.findViewById(R.id.appSetting_tblHeader1_content4_textSize);
        registerForContextMenu(textSizeRow);
        aboutRow = (TableRow)fragmentView.findViewById(R.id.appSetting_tblHeader2_content1_about);
        disclaimerRow = (TableRow)fragmentView.findViewById(R.id.appSetting_tblHeader2_content2_disclaimer);
        privacyPolicyRow = (TableRow)fragmentView.findViewById(R.id.appSetting_tblHeader2_content3_privacypolicy);
        copyrightRow = (TableRow)fragmentView.findViewById(R.id.appSetting_tblHeader2_content4_copyright);

        languageText = (TextView)fragmentView.findViewById(R.id.appSetting_language);
        // Each label is filled from the index loaded above, so the screen opens showing the saved
        // settings.
        updateLanguageLabel(languageIndex);
        profileText = (TextView)fragmentView.findViewById(R.id.appSetting_profile);
        updateProfileLabel(profileIndex);
        reminderText = (TextView)fragmentView.findViewById(R.id.appSetting_reminder);
        updateReminderLabel(reminderIndex);
        textSizeText = (TextView)fragmentView.findViewById(R.id.appSetting_textSize);
        updateTextSizeLabel(textSizeIndex);

        backButton = (ImageButton)fragmentView.findViewById(R.id.appSetting_btnBack);
        // The back image is loaded through appManager and set as the button background, not as its
        // image content.
        backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);
        startButton = (Button)fragmentView.findViewById(R.id.appSetting_btnStart);

        // Exactly one of Start and Back is visible. On first setup Start is shown, otherwise Back
        // is shown.
        if (firstInitialization) {
            startButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
        }

        // Cleared every time the settings view is built.
        AppState.hitCountPending = false;
    }

    private void updateLanguageLabel(int index)
    {
        // The activity must contain nav_view. This lookup and the menu lookups run before the try,
        // so a missing view is not caught by the toast handler below.
        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        Menu sideMenu = navigationView.getMenu();
        MenuItem menuHome = sideMenu.findItem(R.id.menuHome);
        MenuItem menuCPInfo = sideMenu.findItem(R.id.menuCPInfo);
        MenuItem menuInfo = sideMenu.findItem(R.id.menuInfo);
        MenuItem menuSetting = sideMenu.findItem(R.id.menuSetting);

        try {
            // Example: index 1 gives the language title followed by the traditional Chinese name
            // in brackets. An index of 5 falls to the default and shows the English name. Every
            // branch also reloads the four side-menu titles from the fragment's current resources.
            switch (index) {
                case 0:
                    languageText.setText(getResources().getString(R.string.txtAppSettingLang) + " (" + getResources().getString(R.string.txtEng) + ")");
                    menuHome.setTitle(getResources().getString(R.string.menuHome));
                    menuCPInfo.setTitle(getResources().getString(R.string.menuCPInfo));
                    menuInfo.setTitle(getResources().getString(R.string.menuInformation));
                    menuSetting.setTitle(getResources().getString(R.string.menuSet));
                    break;

                case 1:
                    languageText.setText(getResources().getString(R.string.txtAppSettingLang) + " (" + getResources().getString(R.string.txtChiTrad) + ")");
                    menuHome.setTitle(getResources().getString(R.string.menuHome));
                    menuCPInfo.setTitle(getResources().getString(R.string.menuCPInfo));
                    menuInfo.setTitle(getResources().getString(R.string.menuInformation));
                    menuSetting.setTitle(getResources().getString(R.string.menuSet));
                    break;

                case 2:
                    languageText.setText(getResources().getString(R.string.txtAppSettingLang) + " (" + getResources().getString(R.string.txtChiSimp) + ")");
                    menuHome.setTitle(getResources().getString(R.string.menuHome));
                    menuCPInfo.setTitle(getResources().getString(R.string.menuCPInfo));
                    menuInfo.setTitle(getResources().getString(R.string.menuInformation));
                    menuSetting.setTitle(getResources().getString(R.string.menuSet));
                    break;

                default:
                    languageText.setText(getResources().getString(R.string.txtAppSettingLang) + " (" + getResources().getString(R.string.txtEng) + ")");
                    menuHome.setTitle(getResources().getString(R.string.menuHome));
                    menuCPInfo.setTitle(getResources().getString(R.string.menuCPInfo));
                    menuInfo.setTitle(getResources().getString(R.string.menuInformation));
                    menuSetting.setTitle(getResources().getString(R.string.menuSet));
                    break;
            }
        } catch (Exception ex) {
            // Any failure while setting the texts is shown to the user as a short toast holding
            // the exception message instead of being thrown.
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** private method, update profile label**/
    private void updateProfileLabel(int index)
    {
        // Index 1 shows visitor. Index 0 and any other value show resident.
        switch (index) {
            case 0:
                profileText.setText(getResources().getString(R.string.txtAppSettingProfile) + " (" + getResources().getString(R.string.txtProfileResident) + ")");
                break;

            case 1:
                profileText.setText(getResources().getString(R.string.txtAppSettingProfile) + " (" + getResources().getString(R.string.txtProfileVisitor) + ")");
                break;

            default:
                profileText.setText(getResources().getString(R.string.txtAppSettingProfile) + " (" + getResources().getString(R.string.txtProfileResident) + ")");
                break;
        }
    }
    /** private method, update wait time reminder label**/
    private void updateReminderLabel(int index)
    {
        // Index 0 shows off. Index 1 and any other value show on.
        switch (index) {
            case 0:
                reminderText.setText(getResources().getString(R.string.txtcpWaitTimeReminderTitle) + " (" + getResources().getString(R.string.txtOff) + ")");
                break;

            case 1:
                reminderText.setText(getResources().getString(R.string.txtcpWaitTimeReminderTitle) + " (" + getResources().getString(R.string.txtOn) + ")");
                break;

            default:
                reminderText.setText(getResources().getString(R.string.txtcpWaitTimeReminderTitle) + " (" + getResources().getString(R.string.txtOn) + ")");
                break;
        }
    }
    /** private method, update textSize label**/
    private void updateTextSizeLabel(int index)
    {
        // Same side-menu lookup as in updateLanguageLabel, with the same need for nav_view to be
        // present in the activity.
        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        Menu sideMenu = navigationView.getMenu();
        MenuItem menuHome = sideMenu.findItem(R.id.menuHome);
        MenuItem menuCPInfo = sideMenu.findItem(R.id.menuCPInfo);
        MenuItem menuInfo = sideMenu.findItem(R.id.menuInfo);
        MenuItem menuSetting = sideMenu.findItem(R.id.menuSetting);
        try {
            // Example: textSizeIndex 2 shows the large label and 1 shows medium. A value of 7
            // falls to the default and shows medium. Each caller passes textSizeIndex itself.
            switch (textSizeIndex) {
                case 0:
                    textSizeText.setText(getResources().getString(R.string.txtAppSettingTextSizeTitle) + " (" + getResources().getString(R.string.txtTextsizeSmall) + ")");
                    menuHome.setTitle(getResources().getString(R.string.menuHome));
                    menuCPInfo.setTitle(getResources().getString(R.string.menuCPInfo));
                    menuInfo.setTitle(getResources().getString(R.string.menuInformation));
                    menuSetting.setTitle(getResources().getString(R.string.menuSet));
                    break;

                case 1:
                    textSizeText.setText(getResources().getString(R.string.txtAppSettingTextSizeTitle) + " (" + getResources().getString(R.string.txtTextsizeMedium) + ")");
                    menuHome.setTitle(getResources().getString(R.string.menuHome));
                    menuCPInfo.setTitle(getResources().getString(R.string.menuCPInfo));
                    menuInfo.setTitle(getResources().getString(R.string.menuInformation));
                    menuSetting.setTitle(getResources().getString(R.string.menuSet));
                    break;

                case 2:
                    textSizeText.setText(getResources().getString(R.string.txtAppSettingTextSizeTitle) + " (" + getResources().getString(R.string.txtTextsizeLarge) + ")");
                    menuHome.setTitle(getResources().getString(R.string.menuHome));
                    menuCPInfo.setTitle(getResources().getString(R.string.menuCPInfo));
                    menuInfo.setTitle(getResources().getString(R.string.menuInformation));
                    menuSetting.setTitle(getResources().getString(R.string.menuSet));
                    break;

                default:
                    textSizeText.setText(getResources().getString(R.string.txtAppSettingTextSizeTitle) + " (" + getResources().getString(R.string.txtTextsizeMedium) + ")");
                    menuHome.setTitle(getResources().getString(R.string.menuHome));
                    menuCPInfo.setTitle(getResources().getString(R.string.menuCPInfo));
                    menuInfo.setTitle(getResources().getString(R.string.menuInformation));
                    menuSetting.setTitle(getResources().getString(R.string.menuSet));
                    break;
            }
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     *  Reads the first-initialization flag from the fragment arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no arguments at all, the flag stays false and the screen behaves as a normal visit.
        firstInitialization = (getArguments() != null) ? getArguments().getBoolean("FirstInitialization", false) : false;
        AppState.currentSettingsPage = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        fragmentView = inflater.inflate(R.layout.app_setting, container, false);

        try {
            // initViews runs first, so the labels and button visibility are in place before any
            // listener can fire.
            initViews();

            languageRow = (TableRow) fragmentView.findViewById(R.id.appSetting_tblHeader1_content1_lang);
            profileRow = (TableRow) fragmentView.findViewById(R.id.appSetting_tblHeader1_content2_profile);
            reminderRow = (TableRow) fragmentView.findViewById(R.id.appSetting_tblHeader1_content3_reminder);
            textSizeRow = (TableRow) fragmentView.findViewById(R.id.appSetting_tblHeader1_content4_textSize);
            aboutRow = (TableRow) fragmentView.findViewById(R.id.appSetting_tblHeader2_content1_about);
            disclaimerRow = (TableRow) fragmentView.findViewById(R.id.appSetting_tblHeader2_content2_disclaimer);
            privacyPolicyRow = (TableRow) fragmentView.findViewById(R.id.appSetting_tblHeader2_content3_privacypolicy);
            copyrightRow = (TableRow) fragmentView.findViewById(R.id.appSetting_tblHeader2_content4_copyright);
            backButton = (ImageButton) fragmentView.findViewById(R.id.appSetting_btnBack);
            startButton = (Button) fragmentView.findViewById(R.id.appSetting_btnStart);

            // A tap on a setting row opens that row's context menu through the activity. Which
            // menu appears and which item is ticked is decided in onCreateContextMenu.
            languageRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AppSettingFragment.this.getActivity().openContextMenu(view);
                }
            });

            profileRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AppSettingFragment.this.getActivity().openContextMenu(view);
                }
            });

            reminderRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AppSettingFragment.this.getActivity().openContextMenu(view);
                }
            });

            textSizeRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AppSettingFragment.this.getActivity().openContextMenu(view);
                }
            });

            aboutRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AppState.currentSettingsPage = 1;
                    // The page number is recorded in shared state before the about fragment
                    // replaces this one.
                    replaceFragment(AppState.appManager.newAppAboutFragment());
                }
            });

            disclaimerRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AppState.currentSettingsPage = 3;
                    replaceFragment(AppState.appManager.newDisclaimerFragment());
                }
            });

            privacyPolicyRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AppState.currentSettingsPage = 4;
                    replaceFragment(AppState.appManager.newPrivacyPolicyFragment());
                }
            });

            copyrightRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AppState.currentSettingsPage = 2;
                    replaceFragment(AppState.appManager.newCopyrightFragment());
                }
            });

            startButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // During first initialization Start leads to the home screen; otherwise
                    // reloadWithLanguage() is called.
                    if (firstInitialization) {

                        replaceFragment(AppState.appManager.newMainControlFragment());
                    } else {
                        reloadWithLanguage();
                    }
                }
            });

            // Back leads to the main control fragment whether or not this is first setup.
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (firstInitialization) {
                        replaceFragment(AppState.appManager.newMainControlFragment());
                    } else{
                        replaceFragment(AppState.appManager.newMainControlFragment());
                    }
                }
            });
        } catch (Exception ex) {
            // If any setup step throws, the error is printed and logged, and the inflated view is
            // still returned. Listeners after the failing step stay unset.
            ex.printStackTrace();
            AppUtils.logError("AppSetting", ex.getMessage());
        }

        return fragmentView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The host activity must implement OnFragmentInteractionListener. If it does not,
        // attaching fails with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // The reference to the activity is dropped when the fragment detaches.
        listener = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The root view must be focusable and hold focus, or the key listener below would not
        // receive the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {

                // Only the key-up event is handled, so one press of Back acts once. Returning true
                // consumes the key, so the activity's own back handling does not run, and false
                // lets every other key through.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    if (firstInitialization) {
                        replaceFragment(AppState.appManager.newMainControlFragment());
                    } else {
                        replaceFragment(AppState.appManager.newMainControlFragment());
                    }

                    return true;

                }
                return false;
            }
        });

        // AppState.languageCode must be non-null here. When it differs from the device language,
        // ignoring case, this screen is replaced by a fresh settings fragment that carries the
        // same first-initialization flag.
        if (!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())) {
            android.support.v4.app.Fragment fragment = AppState.appManager.newAppSettingFragment();

            if (firstInitialization) {
                Bundle args = new Bundle();
                args.putBoolean("FirstInitialization", true);

                fragment.setArguments(args);
            }

            replaceFragment(fragment);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears the background that initViews set on the shared AppState.currentView.
        AppState.currentView.setBackgroundDrawable(null);
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Each handled item sets its field, acts on it and returns true so the selection is
        // consumed.
        switch(item.getItemId()) {
            case R.id.contextMenu_reminderOn:
                // Order matters here: the field is set, then saveReminder stores it, then the
                // label reads the same field.
                reminderIndex = 1;
                saveReminder();
                updateReminderLabel(reminderIndex);
                return true;

            case R.id.contextMenu_reminderOff:
                reminderIndex = 0;
                saveReminder();
                updateReminderLabel(reminderIndex);
                return true;

            case R.id.contextMenu_TextsizeSmall:
                // The text-size indexes 0, 1 and 2 match the small, medium and large branches of
                // updateTextSizeLabel.
                textSizeIndex = 0;
                saveTextSize();
                updateTextSizeLabel(textSizeIndex);
                return  true;

            case R.id.contextMenu_TextsizeMedium:
                textSizeIndex = 1;
                saveTextSize();
                updateTextSizeLabel(textSizeIndex);
                return  true;

            case R.id.contextMenu_TextsizeLarge:
                textSizeIndex = 2;
                saveTextSize();
                updateTextSizeLabel(textSizeIndex);
                return  true;

            case R.id.contextMenu_english:
                // The index and the code are set together before reloadWithLanguage, because it
                // passes both languageCode and languageIndex to changeLanguageIfNeeded. The pairs
                // are English 0 with "en", traditional 1 with "zh" and simplified 2 with "cn".
                languageIndex = 0;
                languageCode = "en";
                // The label is updated after the reload request, so this instance shows the new
                // language even when changeLanguageIfNeeded returns false and no new fragment is created.
                reloadWithLanguage();
                updateLanguageLabel(languageIndex);
                // All news topics are dropped first, then exactly one topic is subscribed. It is a
                // test or production topic, chosen by NewsConstants.newsType, with the language
                // suffix en, tc or sc.
                AppUtils.unsubscribeNewsTopics();
                if(NewsConstants.newsType== AppUtils.NewsTopic.news_test)
                {//Testing news
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news_test_en");
                }else
                {//Production news
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news_android_en");
                }
                return true;

            case R.id.contextMenu_chinTrad:
                // Same steps as the English case, with index 1, code "zh" and the tc topics.
                languageIndex = 1;
                languageCode = "zh";
                reloadWithLanguage();
                updateLanguageLabel(languageIndex);
                AppUtils.unsubscribeNewsTopics();
                if(NewsConstants.newsType== AppUtils.NewsTopic.news_test)
                {//Testing news
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news_test_tc");
                }else
                {//Production news
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news_android_tc");
                }
                return true;

            case R.id.contextMenu_chinSimp:
                // Same steps as the English case, with index 2, code "cn" and the sc topics.
                languageIndex = 2;
                languageCode = "cn";
                reloadWithLanguage();
                updateLanguageLabel(languageIndex);
                AppUtils.unsubscribeNewsTopics();
                if(NewsConstants.newsType== AppUtils.NewsTopic.news_test)
                {//Testing news
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news_test_sc");
                }else
                {//Production news
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news_android_sc");
                }
                return true;

            case R.id.contextMenu_visitor:
                // Visitor is index 1 and resident is index 0, matching updateProfileLabel.
                profileIndex = 1;
                saveProfile();
                updateProfileLabel(profileIndex);
                return true;

            case R.id.contextMenu_resident:
                profileIndex = 0;
                saveProfile();
                updateProfileLabel(profileIndex);
                return true;
            default:
                AppUtils.unsubscribeNewsTopics();
                if(NewsConstants.newsType== AppUtils.NewsTopic.news_test)
                {//Testing news
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news_test_en");
                }else
                {//Production news
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news_android_en");
                }
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();

        MenuItem menuItem;
        // Rows are matched by identity, so these fields must hold the same view objects that were
        // registered in initViews. The re-lookup in onCreateView returns those same views from
        // fragmentView.
        if (view == languageRow) {
            menu.setHeaderTitle(getResources().getString(R.string.txtLangSet));
            inflater.inflate(R.menu.context_menu_setting_language, menu);
            // The language menu is ordered traditional, simplified, English. Example:
            // languageIndex 2 ticks item 1, and 0 or any other value ticks item 2.
            switch (languageIndex) {
                case 1:
                    menuItem =  menu.getItem(0);
                    break;

                case 2:
                    menuItem =  menu.getItem(1);
                    break;

                default:
                    menuItem =  menu.getItem(2);
                    break;
            }

            // Only the item for the current field value is ticked. The menu is rebuilt on each
            // open, so it reflects the latest choice.
            menuItem.setChecked(true);
        } else if(view == profileRow) {
            menu.setHeaderTitle(getResources().getString(R.string.txtProfileSet));
            inflater.inflate(R.menu.context_menu_setting_profile, menu);
            // Profile index 1 ticks item 1, and any other value ticks item 0.
            switch (profileIndex) {
                case 1:
                    menuItem =  menu.getItem(1);
                    break;
                default:
                    menuItem =  menu.getItem(0);
                    break;
            }
            menuItem.setChecked(true);
        } else if (view == reminderRow) {
            menu.setHeaderTitle(getResources().getString(R.string.txtcpWaitTimeReminderTitle));
            inflater.inflate(R.menu.context_menu_setting_reminder, menu);
            // Reminder index 0 ticks item 1, the off entry, and any other value ticks item 0.
            switch (reminderIndex) {
                case 0:
                    menuItem =  menu.getItem(1);
                    break;

                default:
                    menuItem =  menu.getItem(0);
                    break;
            }

            menuItem.setChecked(true);
        } else if (view == textSizeRow) {
            menu.setHeaderTitle(getResources().getString(R.string.txtAppSettingTextSizeTitle));
            inflater.inflate(R.menu.context_menu_setting_textsize, menu);
            // Text-size index 0 ticks item 0 and 2 ticks item 2. Index 1 and any out-of-range
            // value tick item 1, the medium entry.
            switch (textSizeIndex) {

                case 0:
                    menuItem = menu.getItem(0);
                    break;

                case 2:
                    menuItem = menu.getItem(2);
                    break;

                default:
                    menuItem = menu.getItem(1);
                    break;
            }

            menuItem.setChecked(true);
        }
    }
    /**
     * Interface to make communication between activity and fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
