/*
 * Holds the app's process-wide mutable state as public static fields: shared helpers and views,
 * session and request identifiers, retry limits and timeouts, lookup tables, badge counters and
 * string keys. No field is final, so any class can read or reassign any of them. Each value lasts
 * until it is reassigned or the process ends; after that the class loads again with the initial
 * values written here. BaseFragment.onCreate refills part of the helper state each time a fragment
 * is created, so other readers see whatever the latest fragment loaded.
 */
package hk.gov.valneren.mobileapp;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Shared application-wide state and string keys
public class AppState {

    /**
     * BaseFragment's creation override replaces appManager, preferences, languageCode, profileSetting
     * and defaultDrawable each time any fragment is created. Values assigned here earlier are
     * overwritten then.
     */
    public static AppUtils appManager;
    public static SharedPreferences preferences;
    public static String languageCode;
    public static int profileSetting;
    /**
     * Unlike defaultDrawable, BaseFragment does not assign this one, so it stays null unless other
     * code sets it.
     */
    public static Drawable backgroundDrawable;
    public static Drawable defaultDrawable;
    /**
     * Static references to views keep those objects reachable until the field is overwritten or
     * cleared, even after the screen that made them is gone.
     */
    public static View currentView;
    public static LinearLayout menuInfoActionView;
    /**
     * Both flags start false and change only when some code sets them.
     */
    public static boolean timeoutAlertPending = false;
    public static boolean hitCountPending = false;
    public static float scaleFactor = 0.2f;
    public static int waitingTimeQueueType = 0;
    public static int waitingTimeProfileId = 0;

    /**
     * Starts with a fixed id rather than null, so a read before any selection returns that id.
     */
    public static String selectedCpId = "LWS";
    /**
     * Every int from here through maxFvRetries starts at 2. These are plain fields, so a value
     * assigned at run time replaces the default for the rest of the process.
     */
    public static int maxCaptchaRetries = 2;
    public static int maxValidateCaptchaRetries = 2;
    public static int maxParQrRetries = 2;
    public static int maxFvQrRetries = 2;
    public static int maxParInputRetries = 2;
    public static int maxFvInputRetries = 2;
    public static int stateDF = 2;
    public static int stateDG = 2;
    public static int maxParRetries = 2;
    public static int maxFvRetries = 2;
    public static int flagDJ = 0;
    public static int sessionTimeout = 120;
    /**
     * Both start as empty strings rather than null, so string methods called on them before a
     * value arrives do not throw.
     */
    public static String uuidTimestamp = "";
    public static String sessionId = "";
    /**
     * Separate from maxAttempts, which also starts at 5; changing one leaves the other as it was.
     */
    public static int maxRetries = 5;
    public static int timeoutSeconds = 15;
    public static boolean showCpReminder = true;
    public static int enquiryInputMode = 0;
    /**
     * These four ints have no initializer, so Java sets them to 0 until they are assigned.
     */
    public static int selectedCpQueueType;
    public static int selectedCpProfileId;
    public static int currentInfoPage;
    public static int badgeS;

    public static boolean keepManualInputForm;
    /**
     * Like the view fields, a stored dialog stays referenced until this field is replaced or
     * cleared.
     */
    public static AlertDialog alertDialog;
    public static JSONObject cpConfigJson;

    /**
     * From here to captchaBase64Image, the reference fields start as null, isCaptchaCorrect as
     * false and lastRequestTime as 0. Readers must handle null until the fields are assigned.
     */
    public static String timeoutAlertMessage;
    public static String serviceUrl;
    public static String tokenId;
    public static String serviceStatusUuid;
    public static String checkInUuid;
    public static String parCheckUuid;
    public static String fvCheckUuid;
    public static String captchaUuid;
    public static String validateCaptchaUuid;
    public static String valueV;
    public static String valueW;
    public static String checkOutUuid;
    public static AppUtils.PageType fvResultSource;
    public static AppUtils.PageType parResultSource;
    public static AppUtils.PageType parConfirmationSource;
    public static boolean isCaptchaCorrect;
    public static long lastRequestTime;
    public static String captchaBase64Image;

    /**
     * Both stay null until assigned.
     */
    public static String captchaText;
    public static Bitmap captchaBitmap;
    /**
     * Twelve maps follow, in Sc, Tc and En triples for each of four directions: par abbreviation
     * to name, fv name to abbreviation, par name to abbreviation and fv abbreviation to name. None
     * of these maps, lists or arrays is created here, so each is null until assigned, and a get or
     * put before then throws NullPointerException.
     */
    public static HashMap<String, String> parAbbrToNameSc;
    public static HashMap<String, String> parAbbrToNameTc;
    public static HashMap<String, String> parAbbrToNameEn;
    public static HashMap<String, String> fvNameToAbbrSc;

    public static HashMap<String, String> fvNameToAbbrTc;
    public static HashMap<String, String> fvNameToAbbrEn;
    public static HashMap<String, String> parNameToAbbrSc;
    public static HashMap<String, String> parNameToAbbrTc;

    public static HashMap<String, String> parNameToAbbrEn;
    public static JSONArray fvNatList;
    public static JSONArray parNatList;
    public static HashMap<String, JSONObject> prfvCertMap;
    public static HashMap<String, JSONObject> prfnCertMap;
    public static ArrayList<String> qrPageBlackList;
    public static HashMap<String, String> fvAbbrToNameSc;

    public static HashMap<String, String> fvAbbrToNameTc;
    public static HashMap<String, String> fvAbbrToNameEn;
    /**
     * The badge drawable, drawer toggle, drawer layout and badge text view are all null until
     * assigned.
     */
    public static BadgeDrawable toolbarBadge;
    public static android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    public static DrawerLayout drawerLayout;
    public static TextView menuInfoBadgeView;

    /**
     * cpInfoOpen and currentSettingsPage default to 0 implicitly, so they start at the same value
     * as the explicitly zeroed ints after them.
     */
    public static int cpInfoOpen;
    public static int currentSettingsPage;
    public static int homeTabIndex = 0;
    public static int selectedMenu = 0;
    public static int statusFlag = 0;
    /**
     * Each of these key names pairs by name with a badge counter below; for example,
     * tel1868NotiCount holds "1868NotiCount" and its counter is tel1868BadgeCount. dbNotiCount has
     * no matching counter. The keys are not final, so reassigning one changes the string every
     * reader uses.
     */
    public static String dbNotiCount = "DBNotiCount";
    public static String homepageNotiCount = "HomepageNotiCount";
    public static String messageFromUsNotiCount = "MessageFromUsNotiCount";
    public static String eServicesNotiCount = "EServicesNotiCount";
    public static String statusEnquiryNotiCount = "StatusEnquiryNotiCount";
    public static String tel1868NotiCount = "1868NotiCount";
    public static String foreignParNotiCount = "ForeignPARNotiCount";
    public static String pressReleaseNotiCount = "PressReleaseNotiCount";
    public static String visaFreeNotiCount = "VisaFreeNotiCount";
    public static String openingHoursNotiCount = "OpeningHoursNotiCount";
    public static String faqNotiCount = "FaqNotiCount";
    /**
     * Every badge counter starts at 0.
     */
    public static int tel1868BadgeCount = 0;
    public static int statusEnquiryBadgeCount = 0;
    public static int eServicesBadgeCount = 0;
    public static int messageFromUsBadgeCount = 0;
    public static int homepageBadgeCount = 0;
    public static int foreignParBadgeCount = 0;
    public static int pressReleaseBadgeCount = 0;
    public static int visaFreeBadgeCount = 0;
    public static int openingHoursBadgeCount = 0;
    public static int faqBadgeCount = 0;
    /**
     * Nothing here ties these four totals to the per-page counters above, so each one must be
     * updated separately.
     */
    public static int totalBadgeCount = 0;
    public static int menuInfoBadgeCount = 0;
    public static int toolbarBadgeCount = 0;
    public static int launcherBadgeCount = 0;

    /**
     * Ten keys, all prefixed "OT_". Lookups must match these exact strings.
     */
    public static String homePageKey = "OT_HOME_PAGE";
    public static String msgFromUsKey = "OT_MSG_FROM_US";
    public static String onlineServiceKey = "OT_ONLINE_SERVICE";
    public static String appQueryKey = "OT_APP_QUERY";
    public static String tel1868Key = "OT_TEL_1868";
    public static String preArrivalKey = "OT_PRE_ARRIVAL";
    public static String pressReleaseKey = "OT_PRESS_RELEASE";
    public static String visaKey = "OT_VISA";
    public static String officeAddressKey = "OT_OFFICE_ADDRESS";
    public static String faqKey = "OT_FAQ";

    /**
     * These key names are lowercase and case-sensitive, so any lookup has to use the exact
     * spelling.
     */
    public static String contentAvailableKey = "content_available";
    public static String priorityKey = "priority";
    public static String titleKey = "title";
    public static String bodyKey = "body";
    public static String iconKey = "icon";

    public static String parDisplayType = "I";
    public static String dbQaCodeDownload = "DBQACodeDownload";
    public static String natListJsonTag = "Tag_NAT_LIST_JSON_STR";
    public static String certListJsonTag = "Tag_CERT_LIST_JSON_STR";
    public static String dbForceUpgradeDownload = "DBForceUpgradeDownload";
    public static String blackListJsonTag = "Tag_BLACK_LIST_JSON_STR";
    public static String enquiryTypeTag = "Tag_ENQUIRY_TYPE";
    public static String manualInputMode = "MANUAL_INPUT";
    public static String scanMode = "SCAN";
    public static String cpwtCpInfoJsonTag = "Tag_CPWT_CP_INFO_JSON_STR";
    public static String forceUpgradeJsonTag = "Tag_FORCE_UPGRADE_JSON_STR";
    public static String errorCodeLabel = "Error Code";
    public static String responseHeaderJson = "ResponseHeaderJSon";
    public static String requestHeaderJson = "RequestHeaderJSon";
    /**
     * "JSESSIONID" is the standard servlet session cookie name, and "Set-Cookie" is the HTTP
     * response header that carries cookies.
     */
    public static String sessionIdName = "JSESSIONID";
    public static String setCookieHeader = "Set-Cookie";
    public static String httpOkStatus = "HttpOK";
    public static String serviceResultKey = "serviceResult";
    public static String serviceStatusKey = "serviceStatus";
    public static String resumeTimeKey = "resumeTime";
    public static String tokenIdKey = "tokenId";
    public static String urlHeadKey = "urlHead";
    public static String base64ImageKey = "base64Image";
    public static String charactersKey = "characters";
    public static String wsCallSeqNoKey = "wsCallSeqNo";
    public static String captchaResultKey = "captchaResult";
    public static String correctKey = "correct";
    public static String parValidityCheckKey = "parValidityCheckResult";

    public static String enquiryDateKey = "enquiryDate";
    public static String registrationExpiryKey = "registrationExpiryDate";
    public static String rrnKey = "rrn";
    public static String registrantKey = "registrant";
    public static String surnameKey = "surname";
    public static String givenNameKey = "givenname";
    public static String aliasSurnameKey = "aliassurname";
    public static String aliasGivenNameKey = "aliasgivenname";
    public static String nationalityKey = "nationality";
    public static String sexKey = "sex";
    public static String dobKey = "dob";
    public static String pobKey = "pob";
    public static String pobOtherKey = "pobOther";
    public static String pobOtherOutsideKey = "pobOtherOutside";
    public static String tdNoKey = "tdno";
    public static String tdPlaceOfIssueKey = "tdplaceofissue";
    public static String tdPlaceOfIssueOtherKey = "tdplaceofissueOther";
    public static String tdPlaceOfIssueOtherOutsideKey = "tdplaceofissueOtherOutside";
    public static String tdDateOfIssueKey = "tddateofissue";
    public static String tdExpiryKey = "tdexpiry";
    public static String parErrorKey = "parError";
    public static String faultStringKey = "faultString";
    public static String fvValidityCheckKey = "fvValidityCheckResult";
    public static String fvEnquiryDateKey = "fvEnquiryDate";
    public static String fvExpiryDateKey = "fvExpiryDate";
    /**
     * This holds the same "parError" string as parErrorKey, and faultStringKey2 matches
     * faultStringKey, so a lookup through either field uses the identical key.
     */
    public static String parErrorKey2 = "parError";
    public static String faultStringKey2 = "faultString";
    public static String natCodeKey = "natcd";
    public static String enrolmentRefKey = "enrolmentref";
    public static String errorCodeKey = "errorCode";
    public static String parErrorCodeKey = "parErrorCode";
    public static String errorE1000 = "E1000";
    public static String errorE1001 = "E1001";
    public static String errorE1002 = "E1002";
    public static String errorE1003 = "E1003";
    public static String errorE1004 = "E1004";
    public static String errorE1005 = "E1005";
    public static String errorE1006 = "E1006";
    public static String errorE9999 = "E9999";
    public static String uuidKey = "uuid";

    public static String normalStatus = "NORMAL";
    public static String suspendStatus = "SUSPEND";
    public static String maintenanceInfoKey = "maintenanceInfo";
    public static String typeKey = "type";
    public static String urgentStatus = "URGENT";
    public static String scheduledStatus = "SCHEDULED";
    public static String startDateTimeKey = "startDateTime";
    public static String endDateTimeKey = "endDateTime";
    public static String messageKey = "message";
    public static String busyStatus = "BUSY";
    public static String captchaInfoKey = "captchaInfo";
    public static String errorErr0001 = "ERR0001";
    public static String errorErr0002 = "ERR0002";
    public static String errorErr0003 = "ERR0003";
    public static String errorErr0004 = "ERR0004";
    public static String errorErr0099 = "ERR0099";
    public static String okStatus = "OK";
    /**
     * Independent of maxRetries even though both start at 5.
     */
    public static int maxAttempts = 5;
    /**
     * Both demo counters start at 0.
     */
    public static int demoScanResultsLeft = 0;
    public static int demoInputResultsLeft = 0;
    public static String captchaBitmapKey = "CaptchaImageBitmap";
    public static int captchaTimeout = 60;
    public static int flagK = 0;
    /**
     * Stays 0 until first assigned, in the same way lastRequestTime starts at 0.
     */
    public static long firstCaptchaRequestTime = 0;
    public static String isCheckedOutKey = "isCheckedOut";
    /**
     * Defaults to the PRD value of AppUtils.Environment, so any reader sees PRD unless some code
     * reassigns the field.
     */
    public static AppUtils.Environment currentEnvironment = AppUtils.Environment.PRD;

    public static boolean isCpConfigOffline = false;
    public static String updateDateKey = "updateDate";
    public static String envKey = "env";
    public static String serviceIdKey = "serviceId";
    /**
     * These are plain name strings. They are not tied to any class, so renaming a class does not
     * change them.
     */
    public static String appFpsimEnqName = "appfpsimenq";
    public static String parManualInputName = "PARManualInput";
    public static String zbarScannerFragmentName = "ZBarScannerFragment";
}
