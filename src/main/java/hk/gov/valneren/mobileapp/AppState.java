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
     * BaseFragment's creation override replaces appManager, preferences, languageCode, storedCount
     * and defaultDrawable each time any fragment is created. Values assigned here earlier are
     * overwritten then.
     */
    public static AppUtils appManager;
    public static SharedPreferences preferences;
    public static String languageCode;
    public static int storedCount;
    public static Drawable backgroundDrawable;
    public static Drawable defaultDrawable;
    public static View currentView;
    public static LinearLayout mainLayout;
    public static boolean isReady = false;
    public static boolean isDebug = false;
    public static float scaleFactor = 0.2f;
    public static int retryCount = 0;
    public static int errorState = 0;

    /**
     * None of these fields is final, so any class can reassign them. Every reader sees the change,
     * because non-final statics are not inlined at compile time.
     */
    public static String appTag = "LWS";
    public static int stateCZ = 2;
    public static int stateDA = 2;
    public static int stateDB = 2;
    public static int stateDC = 2;
    public static int stateDD = 2;
    public static int stateDE = 2;
    public static int stateDF = 2;
    public static int stateDG = 2;
    public static int stateDH = 2;
    public static int stateDI = 2;
    public static int flagDJ = 0;
    /**
     * The numeric defaults here are separate fields. Editing one does not change another that
     * holds the same number.
     */
    public static int sessionTimeout = 120;
    public static String emptyText = "";
    public static String emptyTextAlt = "";
    /**
     * maxRetries and maxAttempts both start at 5 but are independent. Changing one leaves the
     * other as it is.
     */
    public static int maxRetries = 5;
    public static int timeoutSeconds = 15;
    public static boolean isFirstRun = true;
    public static int stateK = 0;
    public static int badgeP;
    public static int badgeQ;
    public static int badgeR;
    public static int badgeS;

    public static boolean isDialogShown;
    public static AlertDialog alertDialog;
    public static JSONObject settingsJson;

    public static String menuTitle;
    public static String serviceUrl;
    public static String serviceName;
    public static String valueO;
    public static String valueP;
    public static String valueQ;
    public static String valueS;
    public static String valueT;
    public static String valueU;
    public static String valueV;
    public static String valueW;
    public static String valueX;
    public static AppUtils.PageType taskCallbackC;
    public static AppUtils.PageType taskCallbackB;
    public static AppUtils.PageType taskCallbackA;
    public static boolean isLoggedIn;
    public static long lastRequestTime;
    public static String sessionToken;

    public static String captchaText;
    public static Bitmap captchaBitmap;
    public static HashMap<String, String> tagValuesI;
    public static HashMap<String, String> tagValuesH;
    public static HashMap<String, String> tagValuesG;
    public static HashMap<String, String> tagValuesF;

    public static HashMap<String, String> tagValuesE;
    public static HashMap<String, String> tagValuesD;
    public static HashMap<String, String> tagValuesC;
    public static HashMap<String, String> tagValuesB;

    public static HashMap<String, String> tagValuesA;
    public static JSONArray certList;
    public static JSONArray natList;
    public static HashMap<String, JSONObject> jsonDetails;
    public static HashMap<String, JSONObject> jsonResponses;
    public static ArrayList<String> pendingPages;
    public static HashMap<String, String> pageLabels;

    public static HashMap<String, String> pageUrls;
    public static HashMap<String, String> pageTitles;
    public static BadgeDrawable pageHost;
    public static android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    public static DrawerLayout drawerLayout;
    public static TextView titleView;

    public static int notificationCount;
    public static int menuCount;
    public static int homeTabIndex = 0;
    public static int selectedMenu = 0;
    public static int statusFlag = 0;
    /**
     * Count key strings, one per section. Their text differs from the field names in places; for
     * example, tel1868NotiCount holds "1868NotiCount". The string is what gets matched, not the
     * field name.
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
     * Every badge counter starts at 0. Lower-case badges P to S above have no initializer and also
     * default to 0.
     */
    public static int badgeI = 0;
    public static int badgeH = 0;
    public static int badgeG = 0;
    public static int badgeF = 0;
    public static int badgeE = 0;
    public static int badgeJ = 0;
    public static int badgeK = 0;
    public static int badgeL = 0;
    public static int badgeM = 0;
    public static int badgeN = 0;
    public static int badgeO = 0;
    public static int badgeP2 = 0;
    public static int badgeQ2 = 0;
    public static int appBadgeCount = 0;

    /**
     * Page keys all share the "OT_" prefix. The field name and its string do not always match word
     * for word; for example, appQueryKey holds "OT_APP_QUERY".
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

    public static String contentAvailableKey = "content_available";
    public static String priorityKey = "priority";
    public static String titleKey = "title";
    public static String bodyKey = "body";
    public static String iconKey = "icon";

    public static String indicatorI = "I";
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
    /**
     * The "JSon" capitalisation is part of the string. Normalising it changes the key.
     */
    public static String responseHeaderJson = "ResponseHeaderJSon";
    public static String requestHeaderJson = "RequestHeaderJSon";
    /**
     * JSESSIONID is the standard Java servlet session cookie name, and Set-Cookie is the HTTP
     * response header that carries it.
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
     * This holds the same text as parErrorKey. Both names address one field, and editing only one
     * splits them apart.
     */
    public static String parErrorKey2 = "parError";
    public static String faultStringKey2 = "faultString";
    /**
     * tdNoKey2 equals tdNoKey, and dobKey2 below equals dobKey. Keep each pair in step.
     */
    public static String tdNoKey2 = "tdno";
    public static String natCodeKey = "natcd";
    public static String enrolmentRefKey = "enrolmentref";
    public static String dobKey2 = "dob";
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
    /**
     * All nine uuid keys hold "uuid". Changing one alone makes it address a different field from
     * the rest.
     */
    public static String uuidKey1 = "uuid";
    public static String uuidKey2 = "uuid";
    public static String uuidKey3 = "uuid";
    public static String uuidKey4 = "uuid";
    public static String uuidKey5 = "uuid";
    public static String uuidKey6 = "uuid";
    public static String uuidKey7 = "uuid";
    public static String uuidKey8 = "uuid";
    public static String uuidKey9 = "uuid";

    /**
     * Status strings are compared as exact upper-case text, so the case here must stay as it is.
     */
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
    /**
     * The ERR codes are separate from the E1000–E9999 codes above, and both sets sit side by side.
     */
    public static String errorErr0001 = "ERR0001";
    public static String errorErr0002 = "ERR0002";
    public static String errorErr0003 = "ERR0003";
    public static String errorErr0004 = "ERR0004";
    public static String errorErr0099 = "ERR0099";
    public static String okStatus = "OK";
    public static int maxAttempts = 5;
    public static int counterA = 0;
    public static int counterB = 0;
    public static String captchaBitmapKey = "CaptchaImageBitmap";
    public static int cacheTimeout = 60;
    public static int flagK = 0;
    /**
     * A long starting at 0 means no time has been recorded yet.
     */
    public static long lastSyncTime = 0;
    public static String isCheckedOutKey = "isCheckedOut";
    /**
     * The environment defaults to PRD. Reassigning it affects every later reader of this field.
     */
    public static AppUtils.Environment currentEnvironment = AppUtils.Environment.PRD;

    public static boolean isUpdating = false;
    public static String updateDateKey = "updateDate";
    public static String envKey = "env";
    public static String serviceIdKey = "serviceId";
    /**
     * These hold class and input-mode names as plain strings. Renaming the matching class does not
     * update them.
     */
    public static String appFpsimEnqName = "appfpsimenq";
    public static String parManualInputName = "PARManualInput";
    public static String zbarScannerFragmentName = "ZBarScannerFragment";
}
