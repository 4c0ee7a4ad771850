/*
 * Runs the main screen: a navigation drawer whose items choose which fragment fills flContent, a
 * toolbar and drawer menu badge fed by local broadcasts from the messaging service, and a checkout
 * request sent to the server when the activity is destroyed while a token is set. Nearly all state
 * is shared through static AppState fields. onCreate assigns the badge views, badge drawable and
 * drawer toggle that refreshBadges and the broadcast receiver later dereference, so badge work
 * depends on onCreate having finished. The navigation handler reads page-selection fields in
 * AppState to choose a fragment. onResult checks the checkout reply against the uuid stored by
 * checkOut and clears tokenId only when the server confirms the checkout.
 */
package hk.gov.valneren.mobileapp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Implements each fragment's listener interface so fragments placed in flContent can call back
 * into this activity; ParseCallback<String> supplies onResult, which receives the checkout reply.
 */
public class MainControlActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
        , AppInfoFragment.OnFragmentInteractionListener
        , ParseCallback<String>
        , CpInfoFragment.InfoListener
        , CpWaitingTimeFragment.OnFragmentInteractionListener
        , ReminderFragment.OnReminderInteractionListener
        , FvResultFragment.OnFragmentInteractionListener
        , AppInfoSelectFragment.OnFragmentInteractionListener
        , ParCaptchaFragment.OnFragmentInteractionListener
        , ParConfirmationFragment.ParConfirmationListener
        , ParDisclaimerFragment.ParDisclaimerListener
        , ManualInputFragment.OnFragmentInteractionListener
        , ParResultFragment.OnFragmentInteractionListener
        , QrScanFragment.OnFragmentInteractionListener
        , AppInfo1868Fragment.AppInfo1868Listener
        , AppInfoEServicesFragment.AppInfoEServicesListener
        , AppInfoFaqsFragment.AppInfoFaqsListener
        , OfficeHoursFragment.OfficeHoursListener
        , OfficeHoursBdrFragment.OfficeHoursBdrListener
        , AppInfoOfficeHoursBoFragment.OnBoFragmentInteractionListener
        , AppInfoOfficeHoursHqFragment.OnHqFragmentInteractionListener
        , OfficeHoursMrFragment.OnFragmentInteractionListener
        , OfficeHoursPoFragment.OnFragmentInteractionListener
        , OfficeHoursRoFragment.OnFragmentInteractionListener
        , VisaFreeFragment.VisaFreeListener
        , VisaInfoFragment.VisaInfoListener
        , VisaWaiverFragment.VisaWaiverListener
        , MainControlFragment.OnFragmentInteractionListener
        , AppAboutFragment.OnFragmentInteractionListener
        , CopyrightFragment.OnFragmentInteractionListener
        , DisclaimerFragment.OnFragmentInteractionListener
        , PrivacyPolicyFragment.OnFragmentInteractionListener
        , AppSettingFragment.OnFragmentInteractionListener
        , StartReminderFragment.OnFragmentInteractionListener {

    // Kept as a field so the same instance registered in onCreate can be passed to
    // unregisterReceiver in onDestroy.
    private BroadcastReceiver badgeReceiver;

    // Passed to requestPermissions in onCreate with request code 1, the code
    // onRequestPermissionsResult checks for.
    private static String[] permissions = { Manifest.permission.CAMERA };

    private String messagingEventAction = "com.google.firebase.MESSAGING_EVENT";

    // Reads AppState.menuInfoBadgeView and AppState.toolbarBadge, so it may only run after onCreate has
    // assigned both; onResume and the badge receiver call it again later.
    private void refreshBadges()
    {
        // A count of zero or below hides the drawer menu badge; for example a count of 3 shows it.
        if ( AppState.menuInfoBadgeCount > 0 )
            AppState.menuInfoBadgeView.setVisibility( View.VISIBLE );
        else
            AppState.menuInfoBadgeView.setVisibility( View.GONE );
        // The text is set even when the view is hidden, so it is already current when a later
        // count makes it visible.
        AppState.menuInfoBadgeView.setText( String.valueOf( AppState.menuInfoBadgeCount ) );

        // toolbarBadgeCount drives the toolbar icon badge separately from menuInfoBadgeCount, though the messaging
        // service sets both to the same total.
        if( AppState.toolbarBadgeCount > 0 )
        {
            AppState.toolbarBadge.setBadgeVisible(true);
        }
        else {
            AppState.toolbarBadge.setBadgeVisible(false);
        }

        AppState.toolbarBadge.setText( String.valueOf( AppState.toolbarBadgeCount ) );

        // The launcher icon count comes from launcherBadgeCount, not from either view badge.
        ShortcutBadger.applyCount( this, AppState.launcherBadgeCount );
    }

    // Reads the entry count once, then pops each entry by its id with POP_BACK_STACK_INCLUSIVE,
    // which removes that entry together with every entry above it.
    private void clearFragmentBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManagerCompat();
        int fragmentsCount = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < fragmentsCount; i++) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(i).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // Thin wrapper over getSupportFragmentManager, used only by clearFragmentBackStack.
    private FragmentManager getSupportFragmentManagerCompat() {
        return getSupportFragmentManager();
    }

    // Called from onDestroy; the request goes out through CheckOutTask and the reply arrives in
    // onResult.
    private void checkOut() {
        // Any failure while building or sending the request is logged here, so onDestroy still
        // runs to the end.
        try {
            // Clear the fragment backstack to make garbage collectible.
            // it is a try/catch. If something fails, just continue closing the
            // app.
            try {
                clearFragmentBackStack();
            } catch (Exception ce) {
            }

            // The branch below sets the final URL: destroyToken.php in the DEV environment,
            // gate/checkout in every other environment, each with the base URL prepended by
            // AppUtils.prependBaseUrl.
            String serverUrl = AppUtils.prependBaseUrl(
                    MainControlActivity.this, "destroyToken.php");
            if (AppState.currentEnvironment == AppUtils.Environment.DEV) {
                serverUrl = AppUtils.prependBaseUrl(MainControlActivity.this,
                        "destroyToken.php");
            } else
                serverUrl = AppUtils.prependBaseUrl(MainControlActivity.this,
                        "gate/checkout");

            // proceed to server checkout, when client is executed to exit.
            long time = System.currentTimeMillis();
            // Per-request id of the form "android_" + uuidTimestamp + "_" + milliseconds, e.g. time
            // 1234 gives "android_<uuidTimestamp>_1234". It is kept in AppState so the reply can be
            // matched against it.
            AppState.checkOutUuid = ("android_" + AppState.uuidTimestamp + "_" + Long
                    .toString( time ));
            AppUtils.logInfo("CheckOutUUID", AppState.checkOutUuid);
            // Header object keyed by AppState.sessionIdName; it is sent to the task as a JSON
            // string.
            JSONObject jObject = new JSONObject();
            // The headers carry only the session id; the uuid travels separately in the request
            // body.
            jObject.put(AppState.sessionIdName, AppState.sessionId);
            JSONObject checkoutBody = AppUtils.buildJsonPair("uuid",
                    AppState.checkOutUuid);
            String body = checkoutBody.toString();

            CheckOutTask task = new CheckOutTask(this, this);
            // Arguments are positional: URL, request headers, then body.
            task.execute(new String[]{serverUrl, jObject.toString(), body});

        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logError(getLocalClassName(), ex.getMessage());
        }
    }

    @Override
    public void onResult(JSONArray val) {
        try {
            // The reply object is read from index 1 of the array; index 0 is not used here. If
            // that element is not a JSONObject, the cast throws and the generic catch below prints
            // the trace.
            JSONObject root = (JSONObject) val.get(1);
            String response = root.toString();
            String message = "";
            String errorCode = "";

            // A missing or non-OK status label yields MA9209; a reply whose uuid differs from
            // checkOutUuid yields MA9409, so a reply to an older request is not taken as success.
            if (!root.has(AppState.errorCodeLabel)
                    || !root.getString(AppState.errorCodeLabel)
                    .equalsIgnoreCase(AppState.httpOkStatus)) {
                message = AppUtils.getInputErrorMessage(
                        MainControlActivity.this,
                        AppUtils.InputError.MA_SYSTEM_BUSY,
                        AppUtils.ErrorCode.MA9209);

            } else if (!((String) root.get(AppState.uuidKey))
                    .equalsIgnoreCase(AppState.checkOutUuid)) {
                message = AppUtils.getInputErrorMessage(
                        MainControlActivity.this,
                        AppUtils.InputError.MA_SYSTEM_BUSY,
                        AppUtils.ErrorCode.MA9409);
            } else {
                // With a matching uuid, the reply's error code picks the outcome: E1000 or E1003
                // take the server text for that code, E1002 or E9999 take the generic system-busy
                // text, and any other code is treated as success.
                errorCode = (String) root.get(AppState.errorCodeKey);
                if (errorCode.equalsIgnoreCase(AppState.errorE1000)
                        || errorCode.equalsIgnoreCase(AppState.errorE1003)) {
                    message = AppUtils.getServerErrorByCode(
                            MainControlActivity.this, errorCode);
                    // joinWithParens combines the looked-up message with the raw error code, so
                    // the log entry names both.
                    message = AppUtils.joinWithParens(
                            MainControlActivity.this, message, errorCode);
                } else if (errorCode.equalsIgnoreCase(AppState.errorE1002)
                        || errorCode.equalsIgnoreCase(AppState.errorE9999)) {
                    message = AppUtils.getServerErrorMessage(
                            MainControlActivity.this,
                            AppUtils.ServerError.SYSTEM_BUSY);
                    message = AppUtils.joinWithParens(
                            MainControlActivity.this, message, errorCode);

                } else {
                    // Only an explicit true clears tokenId; success returns before the error
                    // log.
                    if (root.has(AppState.isCheckedOutKey)
                            && root.getBoolean(AppState.isCheckedOutKey)) {
                        AppState.tokenId = null;
                        AppUtils.logInfo("MainActivity", "The Service is checked out");
                    }
                    return;
                }
            }
            // Every error path ends here; the message is only logged and is never shown to the
            // user.
            AppUtils.logError(
                    "Checkout",
                    message);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Any exception, for example from a menu entry that leaves fragment null, is logged. The
        // method still returns true.
        try {
            // Handle navigation view item clicks here.
            int id = item.getItemId();
            Fragment fragment = null;

            // Home always opens a fresh MainControlFragment; the menu items below can open
            // different pages depending on AppState.
            if (id == R.id.menuHome) {
                fragment = AppState.appManager.newMainControlFragment();
            } else if (id == R.id.menuCPInfo) {
                // When cpInfoOpen is 1, the stored selection (selectedCpId, selectedCpQueueType,
                // selectedCpProfileId) is passed as arguments to a new CpInfoFragment. Any other
                // value opens the reminder fragment if showCpReminder is set, and
                // newCpArrDepFragment otherwise.
                if( AppState.cpInfoOpen != 1 ) {
                    if (AppState.showCpReminder) {
                        fragment = AppState.appManager.newReminderFragment();
                    } else {
                        fragment = AppState.appManager.newCpArrDepFragment();
                    }
                }
                else
                {
                    fragment = new CpInfoFragment();
                    Bundle args = new Bundle();
                    args.putString("CP_ID", AppState.selectedCpId );
                    args.putInt("CP_ArrDepQueueType", AppState.selectedCpQueueType);
                    args.putInt("Display_ProfileID", AppState.selectedCpProfileId);
                    fragment.setArguments(args);
                }
            } else if (id == R.id.menuInfo)
            {
                // currentInfoPage picks the info page: 1, 2, 9, 12 and 13 map to tabs 0 to 4, other listed
                // values to their numbered section, and 0 to the overview. Unlisted values leave
                // fragment null.
                if( AppState.currentInfoPage == 0 )
                    fragment = AppState.appManager.newAppInfoSelectFragment();
                else if( AppState.currentInfoPage == 1 )
                    fragment = AppState.appManager.newTabFragment(0);
                else if( AppState.currentInfoPage == 2 )
                    fragment = AppState.appManager.newTabFragment(1);
                else if( AppState.currentInfoPage == 9 )
                    fragment = AppState.appManager.newTabFragment(2);
                else if( AppState.currentInfoPage == 12 )
                    fragment = AppState.appManager.newTabFragment(3);
                else if( AppState.currentInfoPage == 13 )
                    fragment = AppState.appManager.newTabFragment(4);
                else if( AppState.currentInfoPage == 3 )
                    fragment = AppState.appManager.newAppInfoOfficeHoursHqFragment();
                else if( AppState.currentInfoPage == 4 )
                    fragment = AppState.appManager.newAppInfoOfficeHoursBoFragment();
                else if( AppState.currentInfoPage == 5 )
                    fragment = AppState.appManager.newOfficeHoursPoFragment();
                else if( AppState.currentInfoPage == 6 )
                    fragment = AppState.appManager.newOfficeHoursBdrFragment();
                else if( AppState.currentInfoPage == 7 )
                    fragment = AppState.appManager.newOfficeHoursMrFragment();
                else if( AppState.currentInfoPage == 8 )
                    fragment = AppState.appManager.newOfficeHoursRoFragment();
                else if( AppState.currentInfoPage == 10 )
                    fragment = AppState.appManager.newVisaFreeFragment();
                else if( AppState.currentInfoPage == 11 )
                    fragment = AppState.appManager.newVisaWaiverFragment();
            }
            else if (id == R.id.menuSetting)
            {
                // currentSettingsPage 1 to 4 opens that settings section; any other value opens the main
                // settings page with FirstInitialization false.
                if( AppState.currentSettingsPage == 1 )
                    fragment = AppState.appManager.newAppAboutFragment();
                else if( AppState.currentSettingsPage == 3 )
                    fragment = AppState.appManager.newDisclaimerFragment();
                else if( AppState.currentSettingsPage == 4 )
                    fragment = AppState.appManager.newPrivacyPolicyFragment();
                else if( AppState.currentSettingsPage == 2 )
                    fragment = AppState.appManager.newCopyrightFragment();
                else {
                    fragment = AppState.appManager.newAppSettingFragment();
                    Bundle args = new Bundle();
                    args.putBoolean( "FirstInitialization", false );
                    fragment.setArguments(args);
                }
            }

            // Each selection replaces the content and is added to the back stack, so Back returns
            // to the page that was shown before.
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.flContent, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            // close the drawer
            DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);
            // The drawer is closed only after the transaction has been committed; if anything
            // above throws, the drawer stays open.
            drawer.closeDrawer(android.support.v4.view.GravityCompat.START);

        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logError("[MainControlActivity]", ex.toString());
        }

        // Returning true marks the tapped item as selected in the NavigationView.
        return true;
    }

    // An empty result array yields false; so does any denial, for example {GRANTED, DENIED}. Only
    // arrays in which every entry is GRANTED yield true.
    public boolean allPermissionsGranted( int[] grantResults ) {
        // At least one result must be checked.
        if( grantResults.length < 1 ) {
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for( int result : grantResults ) {
            if( result != PackageManager.PERMISSION_GRANTED ) {
                // A permission is denied by the user
                return false;
            }
        }
        return true;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Views handle the event first; the information tabs and the CP page then see it for their
        // swipe detection.
        boolean handled = super.dispatchTouchEvent(ev);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flContent);
        if (fragment instanceof AppInfoFragment)
            ((AppInfoFragment) fragment).onTouchEvent(ev);
        else if (fragment instanceof CpInfoFragment)
            ((CpInfoFragment) fragment).onTouchEvent(ev);
        // The value from super is returned unchanged, so forwarding the event to a fragment never
        // alters whether the event counts as consumed.
        return handled;
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, Back only closes it; the fragment back stack is popped only
        // when the drawer is closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup below runs in one try block. A failure partway is only logged and leaves later
        // AppState fields unset, such as the badge views that refreshBadges dereferences.
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_main);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            setSupportActionBar(toolbar);

            // Extras missing from the broadcast default to 0, which hides both view badges when
            // refreshBadges runs.
            badgeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    AppState.menuInfoBadgeCount = intent.getIntExtra( "AppBar_Menu_Info_Noti_Count", 0 );
                    AppState.toolbarBadgeCount = intent.getIntExtra( "AppBar_Icon_Noti_Count", 0 );
                    refreshBadges();
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            // Same action string that MyFirebaseMessagingService sends, so each received message
            // redraws the badges while this activity is registered.
            intentFilter.addAction( "hk.gov.valneren.mobileapp.onMessageReceived" );
            LocalBroadcastManager.getInstance( getApplicationContext() ).registerReceiver(badgeReceiver, intentFilter);

            // savedInstanceState is non-null when the activity is recreated. In that case the
            // FragmentManager restores the earlier fragments, and adding the start fragment again
            // would stack a duplicate.
            if (savedInstanceState == null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = AppState.appManager.newStartReminderFragment();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.flContent, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }

            // Called before the badge views exist; refreshBadges below reads the badge counts in
            // AppState.
            AppState.appManager.loadCounters();

            AppState.drawerLayout = (android.support.v4.widget.DrawerLayout) findViewById( R.id.drawer_layout );
            AppState.drawerToggle = new ActionBarDrawerToggle(
                    this,
                    AppState.drawerLayout,
                    toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close );

            // The BadgeDrawable replaces the toggle's arrow drawable, so the toolbar badge is
            // drawn on the drawer icon itself. It stays hidden until refreshBadges finds a
            // positive toolbar count.
            AppState.toolbarBadge = new BadgeDrawable( getSupportActionBar().getThemedContext() );
            AppState.drawerToggle.setDrawerArrowDrawable( AppState.toolbarBadge );
            AppState.toolbarBadge.setBadgeVisible(false);

            AppState.drawerLayout.setDrawerListener( AppState.drawerToggle );
            // Brings the toggle icon into line with the drawer's current open or closed state
            // after the listener is attached.
            AppState.drawerToggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // menuInfoBadgeView must be assigned before refreshBadges below, which dereferences it.
            AppState.menuInfoActionView = (LinearLayout) navigationView.getMenu().findItem(R.id.menuInfo).getActionView();
            AppState.menuInfoBadgeView = (TextView) AppState.menuInfoActionView.findViewById( R.id.id_menuInfo_badge );

            refreshBadges();

            // Asks for camera access only when it is not already granted; the reply arrives in
            // onRequestPermissionsResult with code 1.
            if( ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED ) {
                // Request the permission
                ActivityCompat.requestPermissions( this, permissions, 1 );
            }
        }
        catch( Exception ex ) {
            AppUtils.logError( "MainControl", ex.getMessage() );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // isChangingConfigurations in the condition below is true during a rotation, so the
        // session is not checked out when the activity is only rebuilt.
        super.onDestroy();

        // Checkout is sent only while both a token id and a service URL are set, and not when
        // the activity is only rebuilt for a configuration change such as a rotation.
        String tokenId = AppState.tokenId;
        if (!isChangingConfigurations() && AppUtils.isNotBlank(tokenId)
                && AppUtils.isNotBlankCheck(AppState.serviceUrl)) {
            checkOut();
        }

        // clear the background
        AppState.currentView
                .setBackgroundDrawable(null);

        // Unregisters the instance registered in onCreate; after this the messaging service's
        // broadcasts no longer reach this activity.
        LocalBroadcastManager.getInstance( getApplicationContext() ).unregisterReceiver(badgeReceiver);

        // Only a request to collect garbage; the runtime may ignore it.
        System.gc();
        Runtime.getRuntime().gc();

    }


    // action_settings is consumed without any action; other items go to the default handling.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being displayed, even though
        // onCreateOptionsMenu inflates R.menu.main.
        return false;
    }

    @Override
    public void onResume(){
        // Redraws the badges on each return to the foreground, picking up counts changed while no
        // receiver was registered.
        super.onResume();

        refreshBadges();

    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // Code 1 is the camera request made in onCreate; any other code goes to the superclass.
        if( requestCode == 1 ) {
            allPermissionsGranted( grantResults );
        }
        // Parent
        else
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
    }


    // Does nothing beyond the superclass call.
    @Override
    public void onStop() {
        // Call the superclass method first
        super.onStop();
    }
}
