/*
 * Gathers the app's shared helpers: checking typed enquiry fields and scanned QR codes, building
 * JSON request bodies, picking environment-specific URLs and localised text, and managing
 * preferences, badge counters, locale and dialogs. Most static helpers work through AppState.
 * loadPublicCertificates and loadNationalityData fill its certificate maps and nationality lists,
 * and validateQrCode later reads those maps, checking format, then length, then the signature
 * through verifyQrSignature. The language index under PrefLangSetting picks the en, tc or sc text
 * (0, 1 or 2), and an unset value, read as 99 by getLanguagePref, means follow the device.
 * Instance methods keep ten per-section badge counts in AppState and in a preference file, and
 * each single reset zeroes one count, recomputes the totals, saves the count and refreshes the
 * badge views, in that order. The remaining instance methods build fragments, intents and dialogs,
 * passing their inputs as Bundle arguments.
 */
package hk.gov.valneren.mobileapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance methods use the stored context for preferences, resources and intents, so it must not
 * be null. The static helpers read and write AppState directly.
 */
public class AppUtils implements NewsConstants {
	// define all enum
	public enum PageType {
		PARConformation, PARCaptcha, PARManualInput, ZBarScannerFragment
	}

	public enum RequestType {
		GET_CAPTCHA, VALIDATE_CAPTCHA, PAR_BY_QR, FV_BY_QR, PAR_BY_INPUT, FV_BY_INPUT, PAR_BY_MANUALINPUT, FV_BY_MANUALINPUT, PAR_BY_SCAN, FV_BY_SCAN
	}

	/**
	 * buildScanInputJson reads this value. SCAN picks AppState.scanMode, and any other value picks
	 * AppState.manualInputMode.
	 */
	public enum ScanMode {
		SCAN, MANUAL_INPUT
	}

	/**
	 * These are the validators' results. MA_OK means the input passed, MA1001 to MA1007 come from
	 * validateQrCode, MA2001 to MA2012 come from the typed-field validators, and MA9999 comes from
	 * an unexpected exception in validateQrCode. getErrorCodeMessage shows a constant's name() as
	 * the user-visible code, so renaming a constant changes the text the user sees.
	 */
	public enum ErrorCode {
		MA_OK, MA1001, MA1002, MA1003, MA1004, MA1005, MA1006, MA1007, MA2001, MA2002, MA2003, MA2004, MA2005, MA2006, MA2007, MA2008, MA2009, MA2010, MA2011, MA2012, MA9001, MA9002, MA9101, MA9102, MA9103, MA9104, MA9105, MA9106, MA9107, MA9108, MA9109, MA9201, MA9202, MA9203, MA9204, MA9205, MA9206, MA9207, MA9208, MA9209, MA9301, MA9302, MA9303, MA9304, MA9305, MA9306, MA9307, MA9308, MA9309, MA9401, MA9402, MA9403, MA9404, MA9405, MA9406, MA9407, MA9408, MA9409, MA9501, MA9502, MA9503, MA9504, MA9505, MA9601, MA9602, MA9603, MA9604, MA9605, MA9606, MA9607, MA9608, MA9609, MA9701, MA9999
	}

	/**
	 * getInputErrorMessage maps each constant to the string resource of the same name. A null
	 * value falls back to the MA_SYSTEM_BUSY text.
	 */
	public enum InputError {
		MA_INVALID_QR_CODE, MA_INCORRECT_NATIONALITY, MA_INCORRECT_PASSPORT_NUMBER_FORMAT, MA_INCORRECT_SLIP_NUMBER_FORMAT, MA_INCORRECT_DOB_FORMAT, MA_SYSTEM_BUSY
	}

	/**
	 * getServerErrorMessage maps each constant to the string resource of the same name.
	 * getServerErrorByCode reaches every constant except SYSTEM_BUSY, which only a direct call to
	 * getServerErrorMessage produces.
	 */
	public enum ServerError {
		UNAUTHORIZED, SERVICE_UNAVAILABLE, BAD_REQUEST, APPLICATION_TIMEOUT, PAR_WEB_SERVICE_UNAVAILABLE, PAR_VALIDITY_CHECK_ERROR, REACH_THE_MAX_NO_OF_ENQUIRY, INTERNAL_SERVER_ERROR, SYSTEM_BUSY
	}

	/**
	 * Each environment URL getter compares this against AppState.currentEnvironment. PROTOTYPE,
	 * like a null value, matches no branch, so it gets the DEV resource that each getter loads
	 * first.
	 */
	public enum Environment {
		PROTOTYPE, DEV, EGIS_TEST, UAT, PRD
	}

	/**
	 * The constant names match the topic prefixes that unsubscribeNewsTopics removes, each with
	 * _en, _tc and _sc added. That method spells its topics out as literals and does not read this
	 * enum.
	 */
	public enum NewsTopic {
		news_test, news_android
	}

	private Context context;

	public AppUtils(Context context) {
		this.context = context;
	}

	/**
	 * Returns a fixed version string in the major.minor.patch form, which isVersionNewer compares
	 * field by field as integers.
	 */
	public static String getAppVersion() {
		String version = "";
		try {
			return "1.3.7";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Fills the two key-version maps used by validateQrCode. PRFN certificates go to
	 * AppState.prfnCertMap and PRFV ones to AppState.prfvCertMap. Every entry here caps the
	 * QR length at 150 characters. If the text fails to parse, neither global is changed.
	 */
	public static void loadPublicCertificates() {
		try {
			// This is embedded configuration. Each publicCertList entry holds a keyVer, a Base64
			// certificate and a maxLength, and getPrfnCertMap and getPrfvCertMap copy exactly
			// those three fields. The backslash-slash pairs are JSON escapes that parse to a plain
			// slash.
			String jsonFileString = "{\"publicCert\":{\"PRFN\":{\"desc\":\"Pre-arrival Registration for Foreign Nationals\",\"publicCertList\":[{\"keyVer\":\"1\",\"cert\":\"MIIBXTCCAQICAQEwCgYIKoZIzj0EAwIwOTE3MDUGA1UEAwwuUHJlLWFycml2YWwgUmVnaXN0cmF0aW9uIGZvciBGb3JlaWduIE5hdGlvbmFsczAgFw0xNjEyMTgxNjAwMDBaGA85OTk5MTIzMTE1NTk1OVowOTE3MDUGA1UEAwwuUHJlLWFycml2YWwgUmVnaXN0cmF0aW9uIGZvciBGb3JlaWduIE5hdGlvbmFsczBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABGml3FyIdi0ZFdnumiiSwyebQlPUWWUKY6JOonez3ooOa+JEls9Zs0uTk9y67ToLberHrNVIrCHql4iMRMI6x+UwCgYIKoZIzj0EAwIDSQAwRgIhAPHkkwU6ZlZw3muKKQHYcCVtdzzRsqLpCxfpV9P2adYLAiEAuqOYSzWjrkIWzFHkVypPL1luQ2qeiAk38xmqEId5I8A=\",\"maxLength\":150},{\"keyVer\":\"2\",\"cert\":\"MIIBWzCCAQICAQEwCgYIKoZIzj0EAwIwOTE3MDUGA1UEAwwuUHJlLWFycml2YWwgUmVnaXN0cmF0aW9uIGZvciBGb3JlaWduIE5hdGlvbmFsczAgFw0xNjEyMTgxNjAwMDBaGA85OTk5MTIzMTE1NTk1OVowOTE3MDUGA1UEAwwuUHJlLWFycml2YWwgUmVnaXN0cmF0aW9uIGZvciBGb3JlaWduIE5hdGlvbmFsczBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABNvXpsoJPivjje96jWZe9zLkNlGgt0V5WzT+NbCcJi9cI7CUX33hyl0JsjS7j9yTEid83ol8mCg0BLa59CrtnlEwCgYIKoZIzj0EAwIDRwAwRAIgTwZHCfamyCzSTdlM3X+A\\/4es8i8KH2uiFd1yjdVuF3QCIECnRhOB1tVSR7evcg8511jYNrr18AMGcXybT8mAdQSV\",\"maxLength\":150}]},\"PRFV\":{\"desc\":\"Frequent Visitors for Pre-arrival Registration\",\"publicCertList\":[{\"keyVer\":\"1\",\"cert\":\"MIIBXTCCAQICAQEwCgYIKoZIzj0EAwIwOTE3MDUGA1UEAwwuUHJlLWFycml2YWwgUmVnaXN0cmF0aW9uIGZvciBGb3JlaWduIE5hdGlvbmFsczAgFw0xNjEyMTgxNjAwMDBaGA85OTk5MTIzMTE1NTk1OVowOTE3MDUGA1UEAwwuUHJlLWFycml2YWwgUmVnaXN0cmF0aW9uIGZvciBGb3JlaWduIE5hdGlvbmFsczBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABEDcSdhNed8OkHh10n16XALIZtoEB6\\/1IB54FBuWmsZ0NgPv4gdHfDbLQAg+UM0rw8Lt+DGdQEEumoUCdkEjeFkwCgYIKoZIzj0EAwIDSQAwRgIhAJYoRny02ATasQrty0B\\/G6uMd7Vjk9yJhtgDFNq8gIHSAiEAn1bnGl10Gg8\\/MW\\/4u\\/F8uwYs848pAC1tfUQoaCERqA0=\",\"maxLength\":150},{\"keyVer\":\"2\",\"cert\":\"MIIBXDCCAQICAQEwCgYIKoZIzj0EAwIwOTE3MDUGA1UEAwwuUHJlLWFycml2YWwgUmVnaXN0cmF0aW9uIGZvciBGb3JlaWduIE5hdGlvbmFsczAgFw0xNjEyMTgxNjAwMDBaGA85OTk5MTIzMTE1NTk1OVowOTE3MDUGA1UEAwwuUHJlLWFycml2YWwgUmVnaXN0cmF0aW9uIGZvciBGb3JlaWduIE5hdGlvbmFsczBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABI+V+h+z\\/R0UwC\\/SojaaVwvkLCxxJZIwF7BZtMafzkw6fUDfkO\\/CDzFSWBc3ZQQfS5uMta+\\/2uTA2abRQHl1rgUwCgYIKoZIzj0EAwIDSAAwRQIhAPVutZsw90FUvciOkBqx7eQwMx5szn3Z\\/LDXb8Df6fyNAiBUNo3bB\\/wosGBkbSi2W9RinFdAljXA1pyNKWMW2+fS5A==\",\"maxLength\":150}]}}}";

			JSONObject obj = new JSONObject(jsonFileString);
			// Each getter catches its own errors and returns whatever it has built. So a missing
			// or broken PRFV node still assigns a map, possibly empty, and the assignment is not
			// skipped.
			AppState.prfnCertMap = getPrfnCertMap(obj);
			AppState.prfvCertMap = getPrfvCertMap(obj);

		} catch (JSONException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * The PRFN list goes to AppState.parNatList and the PRFV list to AppState.fvNatList. A missing
	 * node gives an empty array.
	 */
	public static void loadNationalityData() {
		try {
			// Each nationalityList entry carries abbr, the en, tc and sc names, an rrnPrefix and a
			// default flag. mapNameToAbbr and mapAbbrToName read only abbr and one of the three
			// names.
			String jsonFileString = "{\"nationality\":{\"PRFN\":{\"desc\":\"Pre-arival Registration for Foreign Nationals\",\"nationalityList\":[{\"abbr\":\"IND\",\"en\":\"Indian\",\"tc\":\"印度\",\"sc\":\"印度\",\"rrnPrefix\":\"PIAA\",\"default\":\"Y\"}]},\"PRFV\":{\"desc\":\"Frequent Visitors for Pre-arrival Registration\",\"nationalityList\":[{\"abbr\":\"IND\",\"en\":\"Indian\",\"tc\":\"印度\",\"sc\":\"印度\",\"rrnPrefix\":\"PIAA\",\"default\":\"Y\"}]}}}";

			JSONObject obj = new JSONObject(jsonFileString);
			// Both lists come from the same parsed object. getNationalityList handles its own
			// errors, so the catch blocks below are reached only when the JSONObject constructor
			// fails.
			AppState.parNatList = getNationalityList(obj, "PRFN");
			AppState.fvNatList = getNationalityList(obj, "PRFV");

		} catch (JSONException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Removes both topic families in all three languages. unsubscribeFromTopic returns a Task that
	 * is not awaited here, so the unsubscriptions may still be pending when this method returns.
	 */
	public static void unsubscribeNewsTopics() {

		FirebaseMessaging.getInstance().unsubscribeFromTopic("news_android_en");
		FirebaseMessaging.getInstance().unsubscribeFromTopic("news_android_tc");
		FirebaseMessaging.getInstance().unsubscribeFromTopic("news_android_sc");

		FirebaseMessaging.getInstance().unsubscribeFromTopic("news_test_en");
		FirebaseMessaging.getInstance().unsubscribeFromTopic("news_test_tc");
		FirebaseMessaging.getInstance().unsubscribeFromTopic("news_test_sc");
	}

	private void recalcTotalCounter() {
		// Sums the ten per-section counts, and the four derived totals below all receive the same
		// value, so they cannot differ after this runs. Example: homepage 2, FAQ 1 and the rest 0
		// give 3 for total, menu, toolbar and launcher.
		AppState.totalBadgeCount = AppState.homepageBadgeCount + AppState.messageFromUsBadgeCount
				+ AppState.eServicesBadgeCount + AppState.statusEnquiryBadgeCount
				+ AppState.tel1868BadgeCount + AppState.foreignParBadgeCount
				+ AppState.pressReleaseBadgeCount + AppState.visaFreeBadgeCount
				+ AppState.openingHoursBadgeCount + AppState.faqBadgeCount;
		AppState.menuInfoBadgeCount = AppState.totalBadgeCount;
		AppState.toolbarBadgeCount = AppState.menuInfoBadgeCount;
		AppState.launcherBadgeCount = AppState.toolbarBadgeCount;
	}

	/**
	 * Needs AppState.toolbarBadge and AppState.menuInfoBadgeView to be set. Run it after
	 * recalcTotalCounter, because both views show the totals that method computes. A count of zero
	 * or less hides both badges, but their text is still set.
	 */
	private void refreshCounterViews() {
		if (AppState.toolbarBadgeCount > 0) {
			AppState.toolbarBadge.setBadgeVisible(true);
		} else {
			AppState.toolbarBadge.setBadgeVisible(false);
		}

		AppState.toolbarBadge.setText(String.valueOf(AppState.toolbarBadgeCount));

		if (AppState.menuInfoBadgeCount > 0) {
			AppState.menuInfoBadgeView.setVisibility(View.VISIBLE);
		} else {
			AppState.menuInfoBadgeView.setVisibility(View.GONE);
		}

		AppState.menuInfoBadgeView.setText(String.valueOf(AppState.menuInfoBadgeCount));
	}

	/**
	 * Retrieve the language setting from preferences
	 **/
	public static int getLanguageSetting(Activity activity,
			SharedPreferences preferences) {
		// Reads PrefLangSetting with 0 as the default, so an unset setting reads as en here.
		// getLanguagePref reads the same key with 99 as the default.
		return getIntPreference(preferences, "PrefLangSetting");
	}

	/**
	 * Uses the same key and default as getLanguageSetting. The cp* readers and getAlertMessage
	 * treat 1 as tc, 2 as sc and any other value as en. The nationality lookups accept only 0, 1
	 * and 2.
	 */
	public static int getLanguageSettingValue(SharedPreferences preferences) {
		return getIntPreference(preferences, "PrefLangSetting");
	}

	private static int getIntPreference(SharedPreferences preferences, String tag) {
		return preferences.getInt(tag, 0);
	}
 

	/**
	 * Only a dash-only month ("--" or "---") brings in a rule: day must then be exactly "--", or
	 * the result is MA2011. Any other month passes. A null month, or a null day with a dashed month,
	 * ends in MA2001.
	 */
	public static ErrorCode validateDobMonthDay(String month, String day) {
		ErrorCode returnCode = ErrorCode.MA_OK;
		try {
			if (month.equals("--") || month.equals("---")) {
				// The day test uses equals, so a day of "00" or "-" fails the dashed-month rule.
				// mapZeroToDash turns "00" into the accepted "--".
				if (!day.equals("--")) {
					return ErrorCode.MA2011;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			logError("PARInput", ex.getMessage());
			return ErrorCode.MA2001;
		}
		return ErrorCode.MA_OK;
	}

	/**
	 * Checks the four parts of an enquiry number in order and returns the first failure. The code
	 * must be exactly four capitals, the serial exactly seven digits, the year exactly two digits
	 * and the check exactly one character, and that character must equal the one computed from all
	 * thirteen. Each length is tested before the content, so "abcd" gives MA2003 but "abc" gives
	 * MA2004.
	 */
	public static ErrorCode validateEnquiryFields(String enquiryCode,
			String enquirySerialNo, String year, String checkDigit) {
		ErrorCode returnCode = ErrorCode.MA_OK;

		try {
			if (enquiryCode == null || enquiryCode.length() < 4
					|| enquiryCode.length() > 4) {
				return ErrorCode.MA2004;
			}

			// EDITTEXT VALIDATION (CHECK IF ALL UPPERCASE ALPHABET)
			if (!enquiryCode.matches("[A-Z]*")) {
				return ErrorCode.MA2003;
			}

			if (enquirySerialNo == null || enquirySerialNo.length() < 7
					|| enquirySerialNo.length() > 7) {
				return ErrorCode.MA2006;
			}

			// [0-9]* matches only ASCII digits. computeCheckDigit depends on this when it parses
			// each of these characters with Integer.parseInt.
			if (!enquirySerialNo.matches("[0-9]*")) {
				return ErrorCode.MA2005;
			}

			if (year == null || year.length() < 2 || year.length() > 2) {
				return ErrorCode.MA2008;
			}

			if (!year.matches("[0-9]*")) {
				return ErrorCode.MA2007;
			}

			if (checkDigit == null || checkDigit.length() < 1
					|| checkDigit.length() > 1) {
				return ErrorCode.MA2009;
			}

			// At this point the joined text is exactly thirteen characters, four capitals followed
			// by nine digits, which is the only shape computeCheckDigit can read. The comparison
			// is case-sensitive, so a lower-case "a" never matches an expected "A".
			String expectedDigit = computeCheckDigit(enquiryCode + enquirySerialNo + year);
			if (!checkDigit.equals(expectedDigit)) {
				return ErrorCode.MA2010;
			}
		} catch (Exception ex) {
			// Any unexpected exception is reported as MA2010, the same code as a wrong check
			// character.
			ex.printStackTrace();
			logError("PARInput", ex.getMessage());
			return ErrorCode.MA2010;
		}

		return ErrorCode.MA_OK;
	}

	public static String getErrorCodeMessage(Activity activity, ErrorCode ec) {
		// The enum name, such as MA2003, is the code the user sees. getInputErrorMessage places it
		// in parentheses after the message.
		return ec.name();
	}

	public static String getInputErrorMessage(Activity activity,
			InputError inputError, ErrorCode responseError) {

		// The result is the localised message followed by the code in parentheses. Example:
		// MA_INCORRECT_DOB_FORMAT with MA2011 gives that resource's text followed by " (MA2011)".
		// A null inputError keeps the MA_SYSTEM_BUSY text set first.
		String errorCodeMessage = getErrorCodeMessage(activity, responseError);
		String errorMsg = activity.getResources().getString(
				R.string.MA_SYSTEM_BUSY);
		if (inputError == InputError.MA_INVALID_QR_CODE) {
			errorMsg = activity.getResources().getString(
					R.string.MA_INVALID_QR_CODE);
		} else if (inputError == InputError.MA_INCORRECT_NATIONALITY) {
			errorMsg = activity.getResources().getString(
					R.string.MA_INCORRECT_NATIONALITY);
		} else if (inputError == InputError.MA_INCORRECT_PASSPORT_NUMBER_FORMAT) {
			errorMsg = activity.getResources().getString(
					R.string.MA_INCORRECT_PASSPORT_NUMBER_FORMAT);
		} else if (inputError == InputError.MA_INCORRECT_SLIP_NUMBER_FORMAT) {
			errorMsg = activity.getResources().getString(
					R.string.MA_INCORRECT_SLIP_NUMBER_FORMAT);
		} else if (inputError == InputError.MA_INCORRECT_DOB_FORMAT) {
			errorMsg = activity.getResources().getString(
					R.string.MA_INCORRECT_DOB_FORMAT);
		} else if (inputError == InputError.MA_SYSTEM_BUSY) {
			errorMsg = activity.getResources().getString(
					R.string.MA_SYSTEM_BUSY);
		}

		return errorMsg + " (" + errorCodeMessage + ")";

	}

	public static String getServerErrorMessage(Activity activity,
			ServerError serverError) {

		// Starts from the INTERNAL_SERVER_ERROR text, so a null serverError returns that message.
		String errorMsg = activity.getResources().getString(
				R.string.INTERNAL_SERVER_ERROR);
		if (serverError == ServerError.UNAUTHORIZED) {
			errorMsg = activity.getResources().getString(R.string.UNAUTHORIZED);
		} else if (serverError == ServerError.SERVICE_UNAVAILABLE) {
			errorMsg = activity.getResources().getString(
					R.string.SERVICE_UNAVAILABLE);
		} else if (serverError == ServerError.BAD_REQUEST) {
			errorMsg = activity.getResources().getString(R.string.BAD_REQUEST);
		} else if (serverError == ServerError.APPLICATION_TIMEOUT) {
			errorMsg = activity.getResources().getString(
					R.string.APPLICATION_TIMEOUT);
		} else if (serverError == ServerError.PAR_WEB_SERVICE_UNAVAILABLE) {
			errorMsg = activity.getResources().getString(
					R.string.PAR_WEB_SERVICE_UNAVAILABLE);
		} else if (serverError == ServerError.PAR_VALIDITY_CHECK_ERROR) {
			errorMsg = activity.getResources().getString(
					R.string.PAR_VALIDITY_CHECK_ERROR);
		} else if (serverError == ServerError.REACH_THE_MAX_NO_OF_ENQUIRY) {
			errorMsg = activity.getResources().getString(
					R.string.REACH_THE_MAX_NO_OF_ENQUIRY);
		} else if (serverError == ServerError.INTERNAL_SERVER_ERROR) {
			errorMsg = activity.getResources().getString(
					R.string.INTERNAL_SERVER_ERROR);
		} else if (serverError == ServerError.SYSTEM_BUSY) {
			errorMsg = activity.getResources().getString(R.string.SYSTEM_BUSY);
		}

		return errorMsg;
	}

	public static String getServerErrorMessageWithDetail(Activity activity,
			ServerError serverError, String errorCode) {

		// Example: SYSTEM_BUSY with code "X" gives the SYSTEM_BUSY text followed by " (X)". A null
		// code prints as "null".
		return getServerErrorMessage(activity, serverError) + " (" + errorCode
				+ ")";
	}

	public static String prependBaseUrl(Activity activity, String jsonUrl) {
		// This is plain concatenation with no separator added, so the two parts must meet
		// correctly on their own (one slash between them). prependServiceUrl and
		// prependServiceUrlAlt do exactly the same.
		return AppState.serviceUrl + jsonUrl;
	}

	/**
	 * Builds the scheduled-suspension sentence for one instant. The str argument is overwritten in
	 * every branch, so its incoming value never reaches the result. For settings 1 and 2 the
	 * formatted time sits between suspendTime1 and suspendTime2. For any other setting the result
	 * is time, then a noon or midnight word, then suspendTime2, then the date.
	 */
	public static String formatSuspendTime(Activity activity, String str,
			long suspendDate, String suspendTime1, String suspendTime2) {
		String dateSuspendMsg1 = "";

		dateSuspendMsg1 = activity.getResources().getString(
				R.string.SERVICE_STATUS_SUSPEND_SCHEDULED_1);

		// The hour comes from the default time zone, which is also the zone the SimpleDateFormat
		// instances use, so the noon and midnight tests agree with the printed time.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(suspendDate);

		String time = "";
		SimpleDateFormat dateFormat = null;

		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

		// Settings 1 and 2 use identical patterns. For most hours the a field prints the CHINA
		// locale's morning or afternoon marker. Hours 0 and 12 print a fixed word instead of the
		// marker.
		if (getLanguageSetting(activity, AppState.preferences) == 1) {
			if (hourOfDay == 0) {
				dateFormat = new SimpleDateFormat("yyyy年M月d日(EEE)午夜h:mm",
						Locale.CHINA);
			} else if (hourOfDay == 12) {
				dateFormat = new SimpleDateFormat("yyyy年M月d日(EEE)中午h:mm",
						Locale.CHINA);
			} else {
				dateFormat = new SimpleDateFormat("yyyy年M月d日(EEE)ah:mm",
						Locale.CHINA);
			}

			time = dateFormat.format(suspendDate);
			str = suspendTime1 + time + suspendTime2;
		} else if (getLanguageSetting(activity, AppState.preferences) == 2) {
			if (hourOfDay == 0) {
				dateFormat = new SimpleDateFormat("yyyy年M月d日(EEE)午夜h:mm",
						Locale.CHINA);
			} else if (hourOfDay == 12) {
				dateFormat = new SimpleDateFormat("yyyy年M月d日(EEE)中午h:mm",
						Locale.CHINA);
			} else {
				dateFormat = new SimpleDateFormat("yyyy年M月d日(EEE)ah:mm",
						Locale.CHINA);
			}

			time = dateFormat.format(suspendDate);
			str = suspendTime1 + time + suspendTime2;

		} else {
			String timeText = "";
			String dateText = "";

			if (hourOfDay == 0) {
				// At hour 0 or 12 the AM/PM marker is left out because a word follows. At 00:05, h
				// prints 12, so the result reads suspendTime1 + "12:05 midnight " + suspendTime2 +
				// date.
				dateFormat = new SimpleDateFormat("h:mm ", Locale.US);
			} else if (hourOfDay == 12) {
				dateFormat = new SimpleDateFormat("h:mm ", Locale.US);
			} else {
				// Other hours keep the marker, so 14:05 formats as "2:05 PM ". The trailing space
				// in each pattern separates the time from the next piece.
				dateFormat = new SimpleDateFormat("h:mm a ", Locale.US);
			}

			timeText = dateFormat.format(suspendDate);
			// The date has a two-digit day, the full English month name, the year and the short
			// weekday in parentheses. It always comes last in the English sentence.
			dateText = new SimpleDateFormat("dd MMMM yyyy (EEE)", Locale.US)
					.format(suspendDate);

			if (hourOfDay == 0) {
				str = suspendTime1 + timeText + "midnight " + suspendTime2 + dateText;
			} else if (hourOfDay == 12) {
				str = suspendTime1 + timeText + "noon " + suspendTime2 + dateText;
			} else {
				str = suspendTime1 + timeText + suspendTime2 + dateText;
			}

		}

		return str;
	}

	public static String joinWithParens(Activity activity, String str1,
			String str2) {
		// Example: "A" and "B" give "A (B)". A null part prints as "null".
		return str1 + " (" + str2 + ")";
	}

	public static String joinWithParensDash(Activity activity, String str1,
			String str2, String str3) {
		// Example: "A", "B" and "C" give "A (B - C)".
		return str1 + " (" + str2 + " - " + str3 + ")";
	}

	public static String buildScanInputJson(ScanMode scanMode) {
		String json = "";

		// scanMode.equals throws NullPointerException for a null mode. The JSON is built by
		// concatenation without escaping, so the tag and the mode strings must contain no quotes
		// or backslashes, or the result will not parse.
		if (scanMode.equals(ScanMode.SCAN)) {
			json = "{\"" + AppState.enquiryTypeTag + "\":\"" + AppState.scanMode + "\"}";
		} else {
			json = "{\"" + AppState.enquiryTypeTag + "\":\"" + AppState.manualInputMode
					+ "\"}";
		}
		return json;
	}

	/**
	 * Returns the strings under qrPageBlackList in array order. A missing key or a non-array value
	 * throws inside the try and leaves an empty list.
	 */
	public static ArrayList<String> getQrPageBlackList(JSONObject obj) {
		ArrayList<String> blackList = new ArrayList<String>();

		try {
			JSONArray blackListArr = obj.getJSONArray("qrPageBlackList");

			if (blackListArr != null) {
				for (int i = 0; i < blackListArr.length(); i++) {
					blackList.add(blackListArr.getString(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return blackList;
	}

	/** Method to return a Nationality map (name:abbr) **/
	public static HashMap<String, String> mapNameToAbbr(
			JSONArray nationalityArr, String langNodeForTheQRCode) {
		// Each element is read as a string and parsed again, so it may be a JSON object or a
		// string that holds one. Only tc, sc or en (any case) selects a name, and any other
		// language skips every entry. A repeated name keeps the later abbr. An entry with a
		// missing or non-string field ends the loop, and the map keeps the entries read so far.
		HashMap<String, String> natMap = new HashMap<String, String>();

		try {
			if (nationalityArr != null) {
				for (int i = 0; i < nationalityArr.length(); i++) {
					JSONObject obj = new JSONObject(nationalityArr.getString(i));

					String name = "";
					String abbr = "";

					if (langNodeForTheQRCode.equalsIgnoreCase("tc")) {
						name = (String) obj.get("tc");
						abbr = (String) obj.get("abbr");
					} else if (langNodeForTheQRCode.equalsIgnoreCase("sc")) {
						name = (String) obj.get("sc");
						abbr = (String) obj.get("abbr");
					} else if (langNodeForTheQRCode.equalsIgnoreCase("en")) {
						name = (String) obj.get("en");
						abbr = (String) obj.get("abbr");
					} else {
						continue;
					}

					natMap.put(name, abbr);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return natMap;
	}

	public static JSONArray getNationalityList(JSONObject jsonObj, String docType) {
		// An empty array comes back when nationality or the docType node is missing, or when
		// nationalityList is absent or not an array.
		JSONArray nationalityList = new JSONArray();
		try {
			JSONObject nationality = jsonObj.getJSONObject("nationality");
			JSONObject docTypeNode = nationality.getJSONObject(docType);
			nationalityList = docTypeNode.getJSONArray("nationalityList");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return nationalityList;
	}

	public static JSONObject buildJsonThreePairs(String key1,
			String value1, String key2, String value2,
			String key3, String value3) {
		// If a put throws, the object returned still holds the pairs added before it. A repeated
		// key keeps the later value, and a null value removes that key instead of storing JSON
		// null.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(key1, value1);
			jsonObject.put(key2, value2);
			jsonObject.put(key3, value3);
		} catch (JSONException e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		}
		return jsonObject;
	}

	public static JSONObject buildEnrolmentJson(String key1,
			String value1, String key2, String value2,
			String key3, String value3, String key4,
			String value4, String key5, String value5) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(key1, value1);
			jsonObject.put(key2, value2);
			jsonObject.put(key3, value3);
			jsonObject.put(key4, value4);
			// A null put removes a key rather than storing it. So "enrolmentref" never appears in
			// the result unless key5 names it, and a key1 to key4 of that name is removed here.
			jsonObject.put("enrolmentref", null);
			jsonObject.put(key5, value5);
		} catch (JSONException e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		}
		return jsonObject;
	}

	public static JSONObject buildNestedPersonJson(String key1,
			String value1, String key2, String value2,
			String key3, String value3, String key4,
			String value4, String key5, String value5,
			String nestedKey) {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put(key1, value1);
			jsonObject.put(key2, value2);
			jsonObject.put(key3, value3);

			JSONObject obj = new JSONObject();
			// These null puts remove keys rather than add them, so the nested object holds the
			// key4 and key5 pairs only. A key also named in a later null put is removed
			// again.
			obj.put("surname", null);
			obj.put("givenname", null);
			obj.put("aliassurname", null);
			obj.put("aliasgivenname", null);
			obj.put(key4, value4);
			obj.put("sex", null);
			obj.put("dob", null);
			obj.put("pob", null);
			obj.put("pobOther", null);
			obj.put("pobOtherOutside", null);
			obj.put(key5, value5);
			obj.put("tdplaceofissue", null);
			obj.put("tdplaceofissueOther", null);
			obj.put("tdplaceofissueOtherOutside", null);
			obj.put("tddateofissue", null);
			obj.put("tdexpiry", null);

			// Only key1 to key3 and nestedKey sit at the top level. A nestedKey equal to one of
			// the first three keys replaces that pair with the nested object.
			jsonObject.put(nestedKey, obj);

		} catch (JSONException e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		}
		return jsonObject;
	}

	public static JSONObject buildJsonWithFlag(String key1,
			String value1, String key2, String value2,
			String key3, String value3, String key4, boolean value4) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(key1, value1);
			jsonObject.put(key2, value2);
			jsonObject.put(key3, value3);
			// value4 is stored as a JSON boolean, not as the string "true" or "false".
			jsonObject.put(key4, value4);
		} catch (JSONException e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		}
		return jsonObject;
	}

	public static void hideKeyboard(Activity activity) {
		// The window token comes from getCurrentFocus, so the activity must have a focused view
		// when this is called.
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(activity.INPUT_METHOD_SERVICE);
		// hide the on screen keyboard
		imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
				0);
	}

	/**
	 * Called when a PAR screen is set up. Unlike hideKeyboard it needs no focused view: the
	 * window keeps the on screen keyboard hidden when the screen opens.
	 */
	public static void setupActivity(Activity activity) {
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public static void setParNewTitle(Activity activity, TextView parTitle) {

		String result = "";

		try {

			// Only a display type of "F" (any case) picks the foreign text. Null, empty or any
			// other value falls to the else branch. A failure while loading or setting the text
			// leaves the title as it was.
			if (!(AppState.parDisplayType == null) && AppState.parDisplayType.length() > 0
					&& AppState.parDisplayType.equalsIgnoreCase("F")) {
				result = activity.getResources().getString(
						R.string.txtParNewTitleForForeign);
			} else {
				// display Indian validity check system
				result = activity.getResources().getString(
						R.string.txtParNewTitleForIndian);
			}
			parTitle.setText(result);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The dialog cannot be cancelled, so OK is the only way to close it. Exceptions from action
	 * are swallowed. The new dialog replaces whatever AppState.alertDialog held.
	 */
	public static void showConfirmDialog(Activity activity, String content,
			final Runnable action) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity);

		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setMessage(content);

		alertDialogBuilder.setPositiveButton(
				activity.getResources().getString(R.string.txtBtnOK),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							action.run();
						} catch (Exception ex) {

						}
					}
				});

		AppState.alertDialog = alertDialogBuilder.create();
		AppState.alertDialog.show();
		// getButton is called after show because the dialog's buttons exist only once it has been
		// shown.
		AppState.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
				Color.BLUE);
		return;
	}

	private void savePrefInt(SharedPreferences preferences, String name,
			int value) {
		// commit writes the value synchronously before returning, so a read straight afterwards
		// sees it.
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(name, value);
		edit.commit();
	}

	/**
	 * All badge counts live in the preference file named by AppState.dbNotiCount.
	 * getIntSharedPref reads that file and returns 0 for a missing count.
	 */
	private void saveCounterPref(String name, int value) {
		SharedPreferences preferences = context.getSharedPreferences(
				AppState.dbNotiCount, Activity.MODE_PRIVATE);
		preferences.edit().putInt(name, value).commit();
	}

	// verify the QR code signature with the certificate of its signature key version
	public static boolean verifyQrSignature(String qrCode,
			HashMap<String, JSONObject> certMap) {
		// Splits the code on dots into prefix, application code, data, key version and signature.
		// Lengths that no unpadded Base64 text can have are rejected. The signature over the first
		// four parts is then verified with the certificate stored for that key version. Every
		// failure, including fewer than five parts or an unknown key version, ends as false rather
		// than as an exception.
		String prefix = "";
		String applicationCode = "";
		String data = "";
		String signatureKeyVer = "";
		String signature = "";

		boolean validateSig = false;
		try {

			// StringTokenizer skips empty tokens, so doubled dots create no empty parts. If there
			// are fewer than five parts, nextToken throws and the result is false.
			StringTokenizer st = new StringTokenizer(qrCode, ".");

			prefix = st.nextToken();
			applicationCode = st.nextToken();
			data = st.nextToken();
			signatureKeyVer = st.nextToken();
			signature = st.nextToken();

			logInfo("Utils", "prefix: " + prefix + "; applncd: "
					+ applicationCode + "; data: " + data
					+ "; signatureKeyVer: " + signatureKeyVer + "; ds: " + signature);

			// a Base64 text can never leave one character over
			if (4 * (data.length() / 4) + 1 == data.length())
				throw new Exception("Invalid PRFN QRcode - 2");

			// the last character of unpadded Base64 must fit the number of leftover characters
			int remainder = signature.length() % 4;
			// The data check above works out length mod 4 by rounding down. For a 21-character
			// data part, 4*5+1 equals 21, so it is rejected. The signature check only applies when
			// the remainder is not zero.
			if (remainder!=0){
				switch(remainder){
					case 3:
						// A remainder of 3 means the last character holds four data bits and two
						// zero bits. Only characters whose alphabet index is a multiple of 4 fit.
						// Example: an 87-character signature must end in one of these sixteen.
						if ("AEIMQUYcgkosw048".indexOf(signature.charAt(signature.length()-1))==-1) throw new Exception("Invalid PRFN QRcode - 3.1.3");
						break;
					case 2:
						// A remainder of 2 means the last character holds two data bits and four
						// zero bits. Only A, Q, g and w, whose indexes are multiples of 16, fit.
						// Example: an 86-character signature.
						if ("AQgw".indexOf(signature.charAt(signature.length()-1))==-1) throw new Exception("Invalid PRFN QRcode - 3.1.2");
						break;
					default:
						// A remainder of 1, as with an 85-character signature, cannot come from
						// Base64 encoding.
						throw new Exception("Invalid PRFN QRcode - 3.1.1");
				}
			}

			// A key version missing from certMap makes certDetails null. The exception raised on
			// the next call is caught below, so the result is false.
			JSONObject certDetails = certMap.get(signatureKeyVer);
			String certValue = certDetails.getString("cert");

			if (certValue == null) {
				throw new Exception("No such signature key");
			}

			// The certificate text is Base64-decoded to bytes and parsed as X.509. Its public key
			// checks the QR signature, using the algorithm the certificate's own signature uses,
			// taken from getSigAlgOID.
			CertificateFactory certFact = CertificateFactory.getInstance("X509");

			ByteArrayInputStream bStream = new ByteArrayInputStream(
					Base64.decode(certValue, Base64.NO_PADDING));

			X509Certificate cert = (X509Certificate) certFact
					.generateCertificate(bStream);
			PublicKey key = cert.getPublicKey();
			Signature verifyObj = Signature.getInstance(cert.getSigAlgOID());

			// The signed text is everything before the signature: the first four parts joined with
			// dots, plus a trailing dot. Example: for "P.A.D.1.S" the bytes verified are
			// "P.A.D.1.".
			String signatureData = prefix + "." + applicationCode + "." + data
					+ "." + signatureKeyVer + ".";

			verifyObj.initVerify(key);
			// ISO-8859-1 turns each character into one byte. When validateQrCode is the caller,
			// the code has already been limited to ASCII letters, digits, dot, underscore and
			// dash.
			verifyObj.update(signatureData.getBytes("ISO-8859-1"));
			try {
				// The signature is decoded with the URL-safe alphabet, where - and _ stand in for
				// + and /, which fits the characters validateQrCode allows. A SignatureException
				// from a malformed signature is logged and counts as a failed check.
				validateSig = verifyObj.verify(Base64.decode(signature,
						Base64.URL_SAFE));
			} catch (SignatureException e) {
				logError("Utils", "QRcode Signature cannot be verified");
				validateSig = false;
			}

		} catch (Exception ex) {
			logError("Utils", "Exception Error: " + ex.getMessage());
			validateSig = false;
		}

		return validateSig;
	}

	/**
	 * Loads the DEV resource first, so PROTOTYPE or a null environment still gets a URL, and each
	 * later branch replaces it for its own environment. Every environment URL getter below follows
	 * the same pattern.
	 */
	public static String getServiceStatusUrl(Activity activity) {
		String result = "";

		result = activity.getResources().getString(
				R.string.par_qr_ws_request_ServiceStatus_dev);

		if (AppState.currentEnvironment == Environment.DEV) {
			result = activity.getResources().getString(
					R.string.par_qr_ws_request_ServiceStatus_dev);
		} else if (AppState.currentEnvironment == Environment.EGIS_TEST) {
			result = activity.getResources().getString(
					R.string.par_qr_ws_request_ServiceStatus_egis_testing);
		} else if (AppState.currentEnvironment == Environment.UAT) {
			result = activity.getResources().getString(
					R.string.par_qr_ws_request_ServiceStatus_uat);
		} else if (AppState.currentEnvironment == Environment.PRD) {
			result = activity.getResources().getString(
					R.string.par_qr_ws_request_ServiceStatus_prd);
		}

		return result;
	}

	public static String prependServiceUrl(Activity activity, String jsonUrl) {
		return AppState.serviceUrl + jsonUrl;
	}

	public static String getNationalityType(JSONObject jsonObj, String qrAbbr) {
		// Returns "I" when the nationality node, the qrAbbr entry or its type is missing, or when
		// the type is not a string.
		String typeNode = "I";
		try {
			JSONObject nationality = jsonObj.getJSONObject("nationality");
			JSONObject typeObj = nationality.getJSONObject(qrAbbr);
			typeNode = (String) typeObj.get("type");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return typeNode;
	}

	/** Method to return a Nationality map (abbr:name) **/
	public static HashMap<String, String> mapAbbrToName(
			JSONArray nationalityArr, String langNodeForTheQRCode) {
		// Mirrors mapNameToAbbr with abbr as the key. A repeated abbr keeps the later name, and an
		// unsupported language gives an empty map.
		HashMap<String, String> natMap = new HashMap<String, String>();

		try {
			if (nationalityArr != null) {
				for (int i = 0; i < nationalityArr.length(); i++) {
					JSONObject obj = new JSONObject(nationalityArr.getString(i));

					String name = "";
					String abbr = "";

					if (langNodeForTheQRCode.equalsIgnoreCase("tc")) {
						name = (String) obj.get("tc");
						abbr = (String) obj.get("abbr");
					} else if (langNodeForTheQRCode.equalsIgnoreCase("sc")) {
						name = (String) obj.get("sc");
						abbr = (String) obj.get("abbr");
					} else if (langNodeForTheQRCode.equalsIgnoreCase("en")) {
						name = (String) obj.get("en");
						abbr = (String) obj.get("abbr");
					} else {
						continue;
					}

					natMap.put(abbr, name);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return natMap;
	}

	public static HashMap<String, JSONObject> getPrfnCertMap(JSONObject jsonObj) {
		// Copies only cert and maxLength from each entry into a new object keyed by keyVer, and a
		// repeated keyVer keeps the later entry. An entry missing a field stops the loop, but the
		// map built so far is still returned, so the earlier versions stay usable.
		HashMap<String, JSONObject> certMap = new HashMap<String, JSONObject>();
		try {
			JSONObject publicCert = jsonObj.getJSONObject("publicCert");
			JSONObject prfnCert = publicCert.getJSONObject("PRFN");
			JSONArray prfnCertList = prfnCert.getJSONArray("publicCertList");

			if (prfnCertList != null) {
				for (int i = 0; i < prfnCertList.length(); i++) {

					JSONObject obj = prfnCertList.getJSONObject(i);

					String keyVer = obj.getString("keyVer");
					String cert = obj.getString("cert");
					int maxLength = obj.getInt("maxLength");

					JSONObject certData = new JSONObject();
					certData.put("cert", cert);
					certData.put("maxLength", maxLength);

					certMap.put(keyVer, certData);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return certMap;
	}

	/**
	 * Because a null value removes the key, buildJsonPair(k, null) returns an empty object.
	 */
	public static JSONObject buildJsonPair(String key, String value) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		}
		return jsonObject;
	}

	/**
	 * Same rules as buildJsonPair, for two pairs. If key2 equals key1, only value2 survives.
	 */
	public static JSONObject buildJsonTwoPairs(String key1, String value1,
			String key2, String value2) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(key1, value1);
			jsonObject.put(key2, value2);
		} catch (JSONException e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		}
		return jsonObject;
	}

	/**
	 * Behaves exactly like buildJsonThreePairs. Later keys overwrite earlier ones, and null values
	 * are left out.
	 */
	public static JSONObject buildJsonThreeFields(String key1, String value1,
			String key2, String value2, String key3, String value3) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(key1, value1);
			jsonObject.put(key2, value2);
			jsonObject.put(key3, value3);
		} catch (JSONException e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		}
		return jsonObject;
	}

	public static void setIssuePlaceTitle(Activity activity,
			TextView confirmNewIssuePlaceTitle) {
		// Makes the same choice as setParNewTitle: only "F" (any case) picks the foreign label.
		String result = "";

		try {

			if (!(AppState.parDisplayType == null) && AppState.parDisplayType.length() > 0
					&& AppState.parDisplayType.equalsIgnoreCase("F")) {
				result = activity.getResources().getString(
						R.string.lblConfirmNewIssuePlaceForeign);
			} else {
				// display Indian validity check system
				result = activity.getResources().getString(
						R.string.lblConfirmNewIssuePlaceIndian);
			}
			confirmNewIssuePlaceTitle.setText(result);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Stored in the preference file named by AppState.dbQaCodeDownload, and getStoredString
	 * reads it back with "" for a missing name. storeCpString and getStoredCpString use
	 * AppState.dbForceUpgradeDownload instead.
	 */
	public static void storeString(Activity activity, String fileName,
			String content) {
		SharedPreferences preferences = activity.getSharedPreferences(
				AppState.dbQaCodeDownload, Activity.MODE_PRIVATE);
		preferences.edit().putString(fileName, content).commit();
	}

	/**
	 * Whitespace-only text counts as blank, because trim strips leading and trailing characters up
	 * to U+0020. Null gives false. isNotBlankCheck behaves the same.
	 */
	public static boolean isNotBlank(String s) {
		boolean result = false;

		try {
			// check if empty string
			if (s != null && s.trim().length() > 0) {
				result = true;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;

	}

	/**
	 * Same fallback as getServiceStatusUrl: DEV unless the environment is EGIS_TEST, UAT or PRD.
	 */
	public static String getServiceCheckInUrl(Activity activity) {
		String result = "";

		result = activity.getResources().getString(
				R.string.par_qr_ws_request_ServiceCheckIn_dev);

		if (AppState.currentEnvironment == Environment.DEV) {
			result = activity.getResources().getString(
					R.string.par_qr_ws_request_ServiceCheckIn_dev);
		} else if (AppState.currentEnvironment == Environment.EGIS_TEST) {
			result = activity.getResources().getString(
					R.string.par_qr_ws_request_ServiceCheckIn_egis_testing);
		} else if (AppState.currentEnvironment == Environment.UAT) {
			result = activity.getResources().getString(
					R.string.par_qr_ws_request_ServiceCheckIn_uat);
		} else if (AppState.currentEnvironment == Environment.PRD) {
			result = activity.getResources().getString(
					R.string.par_qr_ws_request_ServiceCheckIn_prd);
		}

		return result;
	}

	public static String prependServiceUrlAlt(Activity activity, String jsonUrl) {
		return AppState.serviceUrl + jsonUrl;
	}

	/**
	 * Copies entries the same way getPrfnCertMap does, but from the PRFV node. The two maps are
	 * independent, so one key version can point to different certificates in each.
	 */
	public static HashMap<String, JSONObject> getPrfvCertMap(JSONObject jsonObj) {
		HashMap<String, JSONObject> certMap = new HashMap<String, JSONObject>();
		try {
			JSONObject publicCert = jsonObj.getJSONObject("publicCert");
			JSONObject prfvCert = publicCert.getJSONObject("PRFV");
			JSONArray prfvCertList = prfvCert.getJSONArray("publicCertList");

			if (prfvCertList != null) {
				for (int i = 0; i < prfvCertList.length(); i++) {

					JSONObject obj = prfvCertList.getJSONObject(i);

					String keyVer = obj.getString("keyVer");
					String cert = obj.getString("cert");
					int maxLength = obj.getInt("maxLength");

					JSONObject certData = new JSONObject();
					certData.put("cert", cert);
					certData.put("maxLength", maxLength);

					certMap.put(keyVer, certData);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return certMap;
	}

	/**
	 * Same result as buildJsonTwoPairs for the same arguments.
	 */
	public static JSONObject buildJsonTwoEntries(String key1, String value1,
			String key2, String value2) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(key1, value1);
			jsonObject.put(key2, value2);
		} catch (JSONException e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		}
		return jsonObject;
	}

	/**
	 * Follows the same "F" rule as setParNewTitle and setIssuePlaceTitle. A failure leaves the
	 * remarks title unchanged.
	 */
	public static void setRemarksTitle(Activity activity,
			TextView confirmNewRemarksTitle) {
		String result = "";

		try {

			if (!(AppState.parDisplayType == null) && AppState.parDisplayType.length() > 0
					&& AppState.parDisplayType.equalsIgnoreCase("F")) {
				result = activity.getResources().getString(
						R.string.txtParconfirmRemarksForForeign);
			} else {
				// display Indian validity check system
				result = activity.getResources().getString(
						R.string.txtParconfirmRemarksForIndian);
			}
			confirmNewRemarksTitle.setText(result);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Writes to the AppState.dbForceUpgradeDownload file, which is separate from storeString's
	 * file, so the same fileName can hold different values in each.
	 */
	public static void storeCpString(Activity activity, String fileName,
			String content) {
		SharedPreferences preferences = activity.getSharedPreferences(
				AppState.dbForceUpgradeDownload, Activity.MODE_PRIVATE);
		preferences.edit().putString(fileName, content).commit();
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static boolean isNotBlankCheck(String s) {
		boolean result = false;

		try {
			// check if empty string
			if (s != null && s.trim().length() > 0) {
				result = true;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;

	}

	/**
	 * Runs seven checks in a fixed order and returns the code of the first one that fails. So a
	 * code with bad characters reports MA1001 even if its signature would also fail. Only a code
	 * that passes every check gets MA_OK. An exception anywhere, such as a null qrCode, returns
	 * MA9999.
	 */
	public static ErrorCode validateQrCode(String qrCode) {
		ErrorCode returnCode = ErrorCode.MA_OK;

		try {
			// Criteria #1: contains invalid characters
			if (!qrCode.matches("[a-zA-Z0-9._-]*")) {
				return ErrorCode.MA1001;
			}

			// Criteria #2: not starting with "HKIMM."
			if (!qrCode.startsWith("HKIMM.")) {
				return ErrorCode.MA1002;
			}

			// Criteria #3: ending with "."
			if (qrCode.endsWith(".")) {
				return ErrorCode.MA1003;
			}

			// Criteria #4: not made of exactly five dot-separated parts
			StringTokenizer st = new StringTokenizer(qrCode, ".");
			int tokenCount = st.countTokens();
			// The count is compared before the tokens are read, so fewer than five also gives
			// MA1004.
			if (tokenCount != 5) {
				return ErrorCode.MA1004;
			}

			st.nextToken();
			st.nextToken();
			st.nextToken();
			String signatureKeyVer = st.nextToken();
			st.nextToken();

			// Criteria #5: document type not expected
			String docType = qrCode.substring(5, qrCode.indexOf(".", 6));

			// Index 5 is the dot after HKIMM, so docType runs from that dot up to the next one.
			// For "HKIMM.PRFN.x.1.s" it is ".PRFN", which is why both comparisons include the
			// leading dot. Any other type gives MA1005.
			if (docType.equals(".PRFN")) {
				// PRFN codes are checked against AppState.prfnCertMap and PRFV codes against
				// AppState.prfvCertMap, the maps loadPublicCertificates fills. An unknown key
				// version gives MA1007, the same code as a bad signature.
				if (!AppState.prfnCertMap.containsKey(signatureKeyVer)) {
					return ErrorCode.MA1007;
				}

				JSONObject obj = AppState.prfnCertMap.get(signatureKeyVer);
				// maxLength comes from the entry for the code's own key version, which is 150 for
				// every entry loaded by loadPublicCertificates. It is compared with the whole
				// code, prefix and signature included.
				int maxLength = obj.getInt("maxLength");

				// Criteria #6: longer than allowed for the key version
				if (qrCode.length() > maxLength) {
					return ErrorCode.MA1006;
				}

				// Criteria #7: signature cannot be verified
				boolean isVerify = verifyQrSignature(qrCode,
						AppState.prfnCertMap);

				if (!isVerify) {
					return ErrorCode.MA1007;
				}

			} else if (docType.equals(".PRFV")) {
				if (!AppState.prfvCertMap.containsKey(signatureKeyVer)) {
					return ErrorCode.MA1007;
				}

				JSONObject obj = AppState.prfvCertMap.get(signatureKeyVer);
				int maxLength = obj.getInt("maxLength");

				// Criteria #6: longer than allowed for the key version
				if (qrCode.length() > maxLength) {
					return ErrorCode.MA1006;
				}

				// Criteria #7: signature cannot be verified
				boolean isVerify = verifyQrSignature(qrCode,
						AppState.prfvCertMap);

				if (!isVerify) {
					return ErrorCode.MA1007;
				}

			} else {
				return ErrorCode.MA1005;
			}

		} catch (Exception ex) {
			logError("Utils", "Exception Error: " + ex.getMessage());
			return ErrorCode.MA9999;
		}

		return ErrorCode.MA_OK;
	}

	/**
	 * Same result as buildJsonTwoPairs and buildJsonTwoEntries for the same arguments.
	 */
	public static JSONObject buildJsonTwoFields(String key1, String value1,
			String key2, String value2) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(key1, value1);
			jsonObject.put(key2, value2);
		} catch (JSONException e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
			logError("TAG", e.getMessage());
			return jsonObject;
		}
		return jsonObject;
	}

	public static void showMessageDialog(Activity activity, String content) {
		// Unlike showConfirmDialog, this dialog is not stored in AppState.alertDialog and its OK
		// button runs nothing. It still closes only through OK, because it cannot be cancelled.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity);

		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setMessage(content);
		alertDialogBuilder.setPositiveButton(
				activity.getResources().getString(R.string.txtBtnOK),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();

		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
				Color.BLUE);

	}

	public static void logInfo(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static boolean hasCamera(Activity activity) {
		// return true if the device supports camera
		return activity.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}

	public static String[] getCpDisplayAbbrs(JSONObject obj) {
		// Keeps cpInfoList order and only the entries whose isDisplay is Y (any case).
		// getCpArrNames, getCpArrOpeningHours, getCpTypeCodes, getCpDepNames and
		// getCpDepOpeningHours use the same filter, so their arrays line up by index while every
		// shown entry has all the fields each one reads. An entry that throws ends only that
		// method's loop.
		ArrayList<String> cpAbbr = new ArrayList<String>();

		try {

			JSONArray cpNode = obj.getJSONArray("cpInfoList");

			if (cpNode != null) {
				for (int i = 0; i < cpNode.length(); i++) {
					JSONObject cpObj = new JSONObject(cpNode.getString(i));

					String isDisplay = (String) cpObj.get("isDisplay");

					if (isDisplay.equalsIgnoreCase("Y")) {
						cpAbbr.add((String) cpObj.get("abbr"));
					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cpAbbr.toArray(new String[cpAbbr.size()]);
	}

	/**
	 * The 6 to 25 length is tested before the content. Null or a five-character value gives
	 * MA2002, and a value of valid length with a lower-case letter or a dash gives MA2001.
	 * Example: "AB1234" passes and "ab1234" gives MA2001.
	 */
	public static ErrorCode validatePassportNo(String passportNo) {

		ErrorCode returnCode = ErrorCode.MA_OK;

		try {

			if ((passportNo == null) || passportNo.length() < 6 || passportNo.length() > 25) {
				return ErrorCode.MA2002;
			}

			// EDITTEXT VALIDATION (CHECK IF ALL UPPERCASE ALPHABET OR DIGIT)
			if (!passportNo.matches("[A-Z0-9]*")) {
				return ErrorCode.MA2001;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			logError("PARInput", ex.getMessage());
			return ErrorCode.MA2001;
		}

		return ErrorCode.MA_OK;

	}

	/**
	 * Checks UAT before EGIS_TEST, unlike getServiceStatusUrl. The order does not matter because
	 * each environment matches only one branch.
	 */
	public static String getResidentUrl(Activity activity) {
		String result = "";

		result = activity.getResources().getString(R.string.JSON_URL_RESIDENT_DEV);

		if (AppState.currentEnvironment == Environment.DEV) {
			result = activity.getResources().getString(R.string.JSON_URL_RESIDENT_DEV);
		} else if (AppState.currentEnvironment == Environment.UAT) {
			result = activity.getResources().getString(R.string.JSON_URL_RESIDENT_UAT);
		} else if (AppState.currentEnvironment == Environment.EGIS_TEST) {
			result = activity.getResources().getString(R.string.JSON_URL_RESIDENT_UAT_EGIS_TESTING);
		} else if (AppState.currentEnvironment == Environment.PRD) {
			result = activity.getResources().getString(R.string.JSON_URL_RESIDENT_PRD);
		}
		return result;
	}

	public static String getServerErrorByCode(Activity activity, String errorCode) {
		
		String result = getServerErrorMessage(activity, ServerError.INTERNAL_SERVER_ERROR);
		
		// Codes compare ignoring case against the AppState values, and an unmatched code gives
		// the internal server error message. A null code throws NullPointerException.
		if(errorCode.equalsIgnoreCase(AppState.errorE1000)){
			result = getServerErrorMessage(activity, ServerError.UNAUTHORIZED);	
		}else if(errorCode.equalsIgnoreCase(AppState.errorE1001)){
			result = getServerErrorMessage(activity, ServerError.SERVICE_UNAVAILABLE);	
		}else if(errorCode.equalsIgnoreCase(AppState.errorE1002)){
			result = getServerErrorMessage(activity, ServerError.BAD_REQUEST);	
		}else if(errorCode.equalsIgnoreCase(AppState.errorE1003)){
			result = getServerErrorMessage(activity, ServerError.APPLICATION_TIMEOUT);	
		}else if(errorCode.equalsIgnoreCase(AppState.errorE1004)){
			result = getServerErrorMessage(activity, ServerError.PAR_WEB_SERVICE_UNAVAILABLE);	
		}else if(errorCode.equalsIgnoreCase(AppState.errorE1005)){
			result = getServerErrorMessage(activity, ServerError.PAR_VALIDITY_CHECK_ERROR);	
		}else if(errorCode.equalsIgnoreCase(AppState.errorE1006)){
			result = getServerErrorMessage(activity, ServerError.REACH_THE_MAX_NO_OF_ENQUIRY);
		}else if(errorCode.equalsIgnoreCase(AppState.errorE9999)){
			result = getServerErrorMessage(activity, ServerError.INTERNAL_SERVER_ERROR);	
		}

		return result;
	}

	/**
	 * Returns true when currentVersion is at least latestVersion, comparing major, minor and patch
	 * as integers. So "1.10.0" against "1.9.5" is true, even though it sorts lower as text. Equal
	 * versions give true, and so does any input with fewer than three parts. Parts after the third
	 * are ignored. A non-numeric part or a null input throws inside the try and gives false.
	 */
	public static boolean isVersionNewer(String currentVersion, String latestVersion) {

		boolean result = false;

		try {

			String[] currentVersions = currentVersion.split("\\.");
			String[] latestVersions = latestVersion.split("\\.");

			if (currentVersions.length >= 3 && latestVersions.length >= 3) {

				int currentMajor = Integer.valueOf(currentVersions[0]);
				int currentMenor = Integer.valueOf(currentVersions[1]);
				int currentPatch = Integer.valueOf(currentVersions[2]);

				int latestMajor = Integer.valueOf(latestVersions[0]);
				int latestMenor = Integer.valueOf(latestVersions[1]);
				int latestPatch = Integer.valueOf(latestVersions[2]);

				if (currentMajor > latestMajor) {
					result = true;
				} else if (currentMajor == latestMajor) {

					// Example: 1.3.7 against 1.4.0 has equal majors, and minor 3 is less than 4,
					// so the result is false.
					if (currentMenor > latestMenor) {
						result = true;

					} else if (currentMenor == latestMenor) {
						if (currentPatch >= latestPatch) {
							result = true;
						} else {
							result = false;
						}
					} else {
						result = false;
					}

				} else {
					result = false;
				}

			} else {
				result = true;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Each shown entry's cpArrName object supplies its tc, sc or en text for language setting 1, 2
	 * or anything else. The setting is read again from AppState.preferences for each entry.
	 */
	public static String[] getCpArrNames(JSONObject obj) {
		ArrayList<String> cpArrName = new ArrayList<String>();

		try {

			JSONArray cpNode = obj.getJSONArray("cpInfoList");

			if (cpNode != null) {
				for (int i = 0; i < cpNode.length(); i++) {
					JSONObject cpObj = new JSONObject(cpNode.getString(i));

					String isDisplay = (String) cpObj.get("isDisplay");

					if (isDisplay.equalsIgnoreCase("Y")) {
						JSONObject cpNames = cpObj.getJSONObject("cpArrName");

						String name = "";

						if (getLanguageSettingValue(AppState.preferences) == 1) {
							name = (String) cpNames.get("tc");
						} else if (getLanguageSettingValue(AppState.preferences) == 2) {
							name = (String) cpNames.get("sc");
						} else {
							name = (String) cpNames.get("en");
						}
						cpArrName.add(name);
					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cpArrName.toArray(new String[cpArrName.size()]);
	}

	/**
	 * Treats the placeholder labels in all three languages as no choice, comparing them ignoring
	 * case. Any other non-empty text passes, whitespace included.
	 */
	public static ErrorCode validateSelection(String selection) {
		ErrorCode returnCode = ErrorCode.MA_OK;

		try {
			if (selection == null || selection.length() == 0
					|| selection.equalsIgnoreCase("- 請選擇 -")
					|| selection.equalsIgnoreCase("- 请选择 -")
					|| selection.equalsIgnoreCase("- Select -")) {
				return ErrorCode.MA2012;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return ErrorCode.MA2012;
		}

		return ErrorCode.MA_OK;
	}

	/**
	 * Checks the same environment branches as getResidentUrl, with the DEV visitor resource as the
	 * fallback.
	 */
	public static String getVisitorUrl(Activity activity) {
		String result = "";

		result = activity.getResources().getString(R.string.JSON_URL_VISITOR_DEV);

		if (AppState.currentEnvironment == Environment.DEV) {
			result = activity.getResources().getString(R.string.JSON_URL_VISITOR_DEV);
		} else if (AppState.currentEnvironment == Environment.UAT) {
			result = activity.getResources().getString(R.string.JSON_URL_VISITOR_UAT);
		} else if (AppState.currentEnvironment == Environment.EGIS_TEST) {
			result = activity.getResources().getString(R.string.JSON_URL_VISITOR_EGIS_TESTING);
		} else if (AppState.currentEnvironment == Environment.PRD) {
			result = activity.getResources().getString(R.string.JSON_URL_VISITOR_PRD);
		}
		return result;
	}

	public static String getStoredString(Activity activity, String fileName) {
		String result = "";
		SharedPreferences preferences = activity.getSharedPreferences(
				AppState.dbQaCodeDownload, Activity.MODE_PRIVATE);
		result = preferences.getString(fileName, "");

		return result;
	}

	/**
	 * Reads cpArrOpeningHr for shown entries. An entry without it ends the loop, so this array can
	 * come out shorter than getCpDisplayAbbrs' array for the same input.
	 */
	public static String[] getCpArrOpeningHours(JSONObject obj) {
		ArrayList<String> cpArrOpeningHours = new ArrayList<String>();

		try {

			JSONArray cpNode = obj.getJSONArray("cpInfoList");

			if (cpNode != null) {
				for (int i = 0; i < cpNode.length(); i++) {
					JSONObject cpObj = new JSONObject(cpNode.getString(i));

					String isDisplay = (String) cpObj.get("isDisplay");

					if (isDisplay.equalsIgnoreCase("Y")) {
						JSONObject openingHours = cpObj
								.getJSONObject("cpArrOpeningHr");

						String hours = "";

						if (getLanguageSettingValue(AppState.preferences) == 1) {
							hours = (String) openingHours.get("tc");
						} else if (getLanguageSettingValue(AppState.preferences) == 2) {
							hours = (String) openingHours.get("sc");
						} else {
							hours = (String) openingHours.get("en");
						}
						cpArrOpeningHours.add(hours);
					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cpArrOpeningHours.toArray(new String[cpArrOpeningHours.size()]);
	}

	/**
	 * Uses the same environment fallback as the other URL getters: DEV unless UAT, EGIS_TEST or
	 * PRD.
	 */
	public static String getCpImageUrl(Activity activity) {

		String result = "";

		result = activity.getResources().getString(R.string.CP_Image_URL_DEV);

		if (AppState.currentEnvironment == Environment.DEV) {
			result = activity.getResources().getString(R.string.CP_Image_URL_DEV);
		} else if (AppState.currentEnvironment == Environment.UAT) {
			result = activity.getResources().getString(R.string.CP_Image_URL_UAT);
		} else if (AppState.currentEnvironment == Environment.EGIS_TEST) {
			result = activity.getResources().getString(R.string.CP_Image_URL_EGIS_TESTING);
		}else if (AppState.currentEnvironment == Environment.PRD) {
			result = activity.getResources().getString(R.string.CP_Image_URL_PRD);
		}

		return result;
	}

	public static String getStoredCpString(Activity activity, String fileName) {
		String result = "";
		SharedPreferences preferences = activity.getSharedPreferences(
				AppState.dbForceUpgradeDownload, Activity.MODE_PRIVATE);
		result = preferences.getString(fileName, "");

		return result;
	}

	/**
	 * Weights the thirteen characters 14 down to 2. The first four are letters valued A=10 to
	 * Z=35, and the other nine are digits. The check value is 17 minus the sum mod 17, written as
	 * a digit, as A to G for 10 to 16, or as "0" for 17. Example: "ABCD000000000" sums
	 * 10*14+11*13+12*12+13*11 = 570, 570 mod 17 is 9, and 17 - 9 gives "8".
	 */
	public static String computeCheckDigit(String enquiryNo) {
		String val = null;
		int i, nValue = 0;
		// Input shorter than thirteen characters throws StringIndexOutOfBoundsException. A
		// non-digit in the last nine characters throws NumberFormatException.
		for (i = 0; i < 13; i++) {
			nValue += ((i < 4 ? (enquiryNo.charAt(i) - 'A' + 10) : Integer
					.parseInt(enquiryNo.substring(i, i + 1))) * (15 - (i + 1)));
		}
		// The remainder runs from 0 to 16, so the value runs from 1 to 17 and every case below can
		// occur. A remainder of 0 gives "0".
		nValue = 17 - (nValue % 17);
		if (nValue < 10)
			val = Integer.toString(nValue);
		else {
			switch (nValue) {
			case 10:
				val = "A";
				break;
			case 11:
				val = "B";
				break;
			case 12:
				val = "C";
				break;
			case 13:
				val = "D";
				break;
			case 14:
				val = "E";
				break;
			case 15:
				val = "F";
				break;
			case 16:
				val = "G";
				break;
			case 17:
				val = "0";
				break;
			}
		}
		return val;
	}

	/**
	 * Maps type AIR to 0, LAND_TRAIN to 1, LAND_CAR to 2 and any other value to 3, ignoring case,
	 * for shown entries in cpInfoList order. A missing type ends the loop early.
	 */
	public static int[] getCpTypeCodes(JSONObject obj) {
		ArrayList<String> cpTypeCode = new ArrayList<String>();

		try {

			JSONArray cpNode = obj.getJSONArray("cpInfoList");

			if (cpNode != null) {
				for (int i = 0; i < cpNode.length(); i++) {
					JSONObject cpObj = new JSONObject(cpNode.getString(i));

					String isDisplay = (String) cpObj.get("isDisplay");

					if (isDisplay.equalsIgnoreCase("Y")) {
						String type = (String) cpObj.get("type");

						String typeCode = "";
						if (type.equalsIgnoreCase("AIR")) {
							typeCode = "0";
						} else if (type.equalsIgnoreCase("LAND_TRAIN")) {
							typeCode = "1";
						} else if (type.equalsIgnoreCase("LAND_CAR")) {
							typeCode = "2";
						} else {
							typeCode = "3";
						}

						cpTypeCode.add(typeCode);
					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The codes are built as strings and parsed here. Each one is one of four literal digits,
		// so the parse cannot fail.
		int[] theArray = new int[cpTypeCode.size()];
		for (int i = 0; i < theArray.length; i++) {
			theArray[i] = Integer.parseInt(cpTypeCode.get(i));
			
		}

		return theArray;

	}

	/**
	 * Same environment fallback as the other URL getters, using the nationality-list resources.
	 */
	public static String getNatListUrl(Activity activity) {
		String result = "";

		result = activity.getResources().getString(R.string.qr_page_nat_list_dev);

		if (AppState.currentEnvironment == Environment.DEV) {
			result = activity.getResources().getString(R.string.qr_page_nat_list_dev);
		} else if (AppState.currentEnvironment == Environment.UAT) {
			result = activity.getResources().getString(R.string.qr_page_nat_list_uat);
		} else if (AppState.currentEnvironment == Environment.EGIS_TEST) {
			result = activity.getResources().getString(R.string.qr_page_nat_list_egis_testing);
		} else if (AppState.currentEnvironment == Environment.PRD) {
			result = activity.getResources().getString(R.string.qr_page_nat_list_prd);
		}

		return result;
	}

	/**
	 * Reads the asset into a buffer sized by available() and decodes it as UTF-8. Null comes back
	 * when the asset cannot be opened or read.
	 */
	public static String readAssetFile(Activity activity, String filename) {
		String json = null;

		try {
			AssetManager assetManager = activity.getAssets();
			InputStream is = assetManager.open(filename);

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}

	/**
	 * Only settings 0, 1 and 2 pick a map. Any other value, or a code missing from the map,
	 * returns "". getFvNationalityName follows the same rule.
	 */
	public static String getNationalityName(String code) {
		String value = "";

		if (getLanguageSettingValue(AppState.preferences) == 1) {

			if (AppState.parAbbrToNameTc.containsKey(code)) {
				value = AppState.parAbbrToNameTc.get(code);
			}

		} else if (getLanguageSettingValue(AppState.preferences) == 2) {

			if (AppState.parAbbrToNameSc.containsKey(code)) {
				value = AppState.parAbbrToNameSc.get(code);
			}

		} else {

			if (getLanguageSettingValue(AppState.preferences) == 0) {

				if (AppState.parAbbrToNameEn.containsKey(code)) {
					value = AppState.parAbbrToNameEn.get(code);
				}

			}
		}

		return value;
	}

	public static String[] getCpDepNames(JSONObject obj) {
		ArrayList<String> cpDepName = new ArrayList<String>();

		try {

			JSONArray cpNode = obj.getJSONArray("cpInfoList");

			if (cpNode != null) {
				for (int i = 0; i < cpNode.length(); i++) {
					JSONObject cpObj = new JSONObject(cpNode.getString(i));

					String isDisplay = (String) cpObj.get("isDisplay");

					if (isDisplay.equalsIgnoreCase("Y")) {
						JSONObject cpNames = cpObj.getJSONObject("cpDepName");

						String name = "";

						if (getLanguageSettingValue(AppState.preferences) == 1) {
							name = (String) cpNames.get("tc");
						} else if (getLanguageSettingValue(AppState.preferences) == 2) {
							name = (String) cpNames.get("sc");
						} else {
							name = (String) cpNames.get("en");
						}
						cpDepName.add(name);
					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cpDepName.toArray(new String[cpDepName.size()]);
	}

	public static String getKeyListUrl(Activity activity) {
		String result = "";

		result = activity.getResources().getString(R.string.qr_page_key_list_dev);

		if (AppState.currentEnvironment == Environment.DEV) {
			result = activity.getResources().getString(R.string.qr_page_key_list_dev);
		} else if (AppState.currentEnvironment == Environment.UAT) {
			result = activity.getResources().getString(R.string.qr_page_key_list_uat);
		} else if (AppState.currentEnvironment == Environment.EGIS_TEST) {
			result = activity.getResources().getString(R.string.qr_page_key_list_egis_testing);
		} else if (AppState.currentEnvironment == Environment.PRD) {
			result = activity.getResources().getString(R.string.qr_page_key_list_prd);
		}

		return result;
	}

	/**
	 * Applies the getNationalityName rule to the fv maps.
	 */
	public static String getFvNationalityName(String code) {
		String value = "";

		if (getLanguageSettingValue(AppState.preferences) == 1) {

			if (AppState.fvAbbrToNameTc.containsKey(code)) {
				value = AppState.fvAbbrToNameTc.get(code);
			}

		} else if (getLanguageSettingValue(AppState.preferences) == 2) {

			if (AppState.fvAbbrToNameSc.containsKey(code)) {
				value = AppState.fvAbbrToNameSc.get(code);
			}

		} else {

			if (getLanguageSettingValue(AppState.preferences) == 0) {

				if (AppState.fvAbbrToNameEn.containsKey(code)) {
					value = AppState.fvAbbrToNameEn.get(code);
				}

			}
		}

		return value;
	}

	/**
	 * Maps "en", "zh" and "cn" to English, Locale.TAIWAN and simplified Chinese. Any other code
	 * falls back to English, and the comparison is case-sensitive. The change goes into the base
	 * context's resources, so later lookups through that activity use the new locale, while views
	 * already on screen keep their text.
	 */
	private void applyLocale(Activity activity, String lang) {
		Configuration config = activity.getBaseContext().getResources()
				.getConfiguration();

		Locale newLocale = Locale.ENGLISH;

		if (lang.equals("en")) {
			newLocale = Locale.ENGLISH;
		} else if (lang.equals("zh")) {
			newLocale = Locale.TAIWAN;
		} else if (lang.equals("cn")) {
			newLocale = Locale.SIMPLIFIED_CHINESE;
		} else {
			newLocale = Locale.ENGLISH;
		}

		// From API 24 the locale also becomes the default locale list for the process.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			config.setLocale(newLocale);
			LocaleList localeList = new LocaleList(newLocale);
			LocaleList.setDefault(localeList);
			config.setLocales(localeList);

		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				config.setLocale(newLocale);
			} else {
				config.locale = newLocale;
			}
		}

		activity.getBaseContext().getResources()
				.updateConfiguration(config,
						activity.getBaseContext().getResources()
								.getDisplayMetrics());
	}

	/**
	 * Reads cpDepOpeningHr the same way getCpArrOpeningHours reads cpArrOpeningHr, with the same
	 * language choice.
	 */
	public static String[] getCpDepOpeningHours(JSONObject obj) {
		ArrayList<String> cpDepOpeningHours = new ArrayList<String>();

		try {

			JSONArray cpNode = obj.getJSONArray("cpInfoList");

			if (cpNode != null) {
				for (int i = 0; i < cpNode.length(); i++) {
					JSONObject cpObj = new JSONObject(cpNode.getString(i));

					String isDisplay = (String) cpObj.get("isDisplay");

					if (isDisplay.equalsIgnoreCase("Y")) {
						JSONObject openingHours = cpObj
								.getJSONObject("cpDepOpeningHr");

						String hours = "";

						if (getLanguageSettingValue(AppState.preferences) == 1) {
							hours = (String) openingHours.get("tc");
						} else if (getLanguageSettingValue(AppState.preferences) == 2) {
							hours = (String) openingHours.get("sc");
						} else {
							hours = (String) openingHours.get("en");
						}
						cpDepOpeningHours.add(hours);
					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cpDepOpeningHours.toArray(new String[cpDepOpeningHours.size()]);
	}

	/**
	 * Same environment fallback as the other URL getters, using the blacklist resources.
	 */
	public static String getBlackListUrl(Activity activity) {
		String result = "";

		result = activity.getResources().getString(R.string.qr_page_black_list_dev);

		if (AppState.currentEnvironment == Environment.DEV) {
			result = activity.getResources().getString(R.string.qr_page_black_list_dev);
		} else if (AppState.currentEnvironment == Environment.UAT) {
			result = activity.getResources().getString(R.string.qr_page_black_list_uat);
		} else if (AppState.currentEnvironment == Environment.EGIS_TEST) {
			result = activity.getResources().getString(R.string.qr_page_black_list_egis_testing);
		} else if (AppState.currentEnvironment == Environment.PRD) {
			result = activity.getResources().getString(R.string.qr_page_black_list_prd);
		}

		return result;
	}

	public static String getNationalityAbbr(String code) {
		// Falls back to "IND" for an unknown code or for a setting other than 0, 1 and 2.
		// getFvNationalityAbbr uses the same fallback.
		String value = "IND";

		if (getLanguageSettingValue(AppState.preferences) == 1) {

			if (AppState.parNameToAbbrTc.containsKey(code)) {
				value = AppState.parNameToAbbrTc.get(code);
			}

		} else if (getLanguageSettingValue(AppState.preferences) == 2) {

			if (AppState.parNameToAbbrSc.containsKey(code)) {
				value = AppState.parNameToAbbrSc.get(code);
			}

		} else {

			if (getLanguageSettingValue(AppState.preferences) == 0) {

				if (AppState.parNameToAbbrEn.containsKey(code)) {
					value = AppState.parNameToAbbrEn.get(code);
				}

			}
		}

		return value;
	}

	/**
	 * Returns the object's keys in the order obj.keys() gives them, without reading any values. A
	 * null object gives an empty list.
	 */
	public static ArrayList<String> getJsonKeys(JSONObject obj) {

		ArrayList<String> keys = new ArrayList<String>();

		if (obj != null) {
			try {

				@SuppressWarnings("unchecked")
				Iterator<String> keysItr = obj.keys();

				JSONArray keysOb = new JSONArray();

				while (keysItr.hasNext()) {
					String key = keysItr.next();
					keys.add(key);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		return keys;
	}

	/**
	 * Same environment fallback as getServiceStatusUrl, using the cp-info configuration resources.
	 */
	public static String getCpConfigUrl(Activity activity) {
		String result = "";

		result = activity.getResources().getString(R.string.cpwt_config_cp_info_dev);

		if (AppState.currentEnvironment == Environment.DEV) {
			result = activity.getResources().getString(R.string.cpwt_config_cp_info_dev);
		} else if (AppState.currentEnvironment == Environment.EGIS_TEST) {
			result = activity.getResources().getString(R.string.cpwt_config_cp_info_egis_testing);
		} else if (AppState.currentEnvironment == Environment.UAT) {
			result = activity.getResources().getString(R.string.cpwt_config_cp_info_uat);
		} else if (AppState.currentEnvironment == Environment.PRD) {
			result = activity.getResources().getString(R.string.cpwt_config_cp_info_prd);
		}

		return result;
	}

	public static String getFvNationalityAbbr(String code) {
		String value = "IND";

		if (getLanguageSettingValue(AppState.preferences) == 1) {

			if (AppState.fvNameToAbbrTc.containsKey(code)) {
				value = AppState.fvNameToAbbrTc.get(code);
			}

		} else if (getLanguageSettingValue(AppState.preferences) == 2) {

			if (AppState.fvNameToAbbrSc.containsKey(code)) {
				value = AppState.fvNameToAbbrSc.get(code);
			}

		} else {

			if (getLanguageSettingValue(AppState.preferences) == 0) {

				if (AppState.fvNameToAbbrEn.containsKey(code)) {
					value = AppState.fvNameToAbbrEn.get(code);
				}

			}
		}

		return value;
	}

	/**
	 * Reads android.alertMessage and picks tc, sc or en for language setting 1, 2 or anything
	 * else. A missing node or a non-string value gives "".
	 */
	public static String getAlertMessage(JSONObject jsonObj) {
		String alertMsg = "";
		try {
			JSONObject android = jsonObj.getJSONObject("android");
			JSONObject obj = android.getJSONObject("alertMessage");

			if (getLanguageSettingValue(AppState.preferences) == 1) {
				alertMsg = (String) obj.get("tc");
			} else if (getLanguageSettingValue(AppState.preferences) == 2) {
				alertMsg = (String) obj.get("sc");
			} else {
				alertMsg = (String) obj.get("en");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return alertMsg;
	}

	/**
	 * Same environment fallback as the other URL getters, using the force-upgrade configuration
	 * resources.
	 */
	public static String getForceUpgradeUrl(Activity activity) {
		String result = "";

		result = activity.getResources().getString(R.string.force_upgrade_config_dev);

		if (AppState.currentEnvironment == Environment.DEV) {
			result = activity.getResources().getString(R.string.force_upgrade_config_dev);
		} else if (AppState.currentEnvironment == Environment.EGIS_TEST) {
			result = activity.getResources().getString(R.string.force_upgrade_config_egis_testing);
		} else if (AppState.currentEnvironment == Environment.UAT) {
			result = activity.getResources().getString(R.string.force_upgrade_config_uat);
		} else if (AppState.currentEnvironment == Environment.PRD) {
			result = activity.getResources().getString(R.string.force_upgrade_config_prd);
		}

		return result;
	}

	/**
	 * Only the exact text "00" changes. "0" or "000" comes back as is, and null throws
	 * NullPointerException.
	 */
	public static String mapZeroToDash(String str) {
		// replace 00 with dash
		if (str.equalsIgnoreCase("00")) {
			str = "--";
		}
		return str;
	}

	/**
	 * Returns android.minVersion, or "" if the node is missing or the value is not a string, so a
	 * numeric minVersion fails the cast and also gives "". isVersionNewer compares the result
	 * properly only if it has three dot-separated numbers.
	 */
	public static String getMinVersion(JSONObject jsonObj) {
		String platformData = "";

		try {

			JSONObject extract = jsonObj.getJSONObject("android");
			platformData = (String) extract.get("minVersion");

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return platformData;
	}

	/**
	 * Only exact two-digit forms convert, so "1" or "13" comes back unchanged. "00" becomes "--",
	 * as in mapZeroToDash.
	 */
	public static String monthAbbr(String str) {
		// replace month from number to month abbreviation

		if (str.equalsIgnoreCase("00")) {
			str = "--";
		} else if (str.equalsIgnoreCase("01")) {
			str = "Jan";
		} else if (str.equalsIgnoreCase("02")) {
			str = "Feb";
		} else if (str.equalsIgnoreCase("03")) {
			str = "Mar";
		} else if (str.equalsIgnoreCase("04")) {
			str = "Apr";
		} else if (str.equalsIgnoreCase("05")) {
			str = "May";
		} else if (str.equalsIgnoreCase("06")) {
			str = "Jun";
		} else if (str.equalsIgnoreCase("07")) {
			str = "Jul";
		} else if (str.equalsIgnoreCase("08")) {
			str = "Aug";
		} else if (str.equalsIgnoreCase("09")) {
			str = "Sep";
		} else if (str.equalsIgnoreCase("10")) {
			str = "Oct";
		} else if (str.equalsIgnoreCase("11")) {
			str = "Nov";
		} else if (str.equalsIgnoreCase("12")) {
			str = "Dec";
		}
		return str;
	}

	/**
	 * Returns android.store, or "" if either level is missing or the value is not a string.
	 */
	public static String getStoreUrl(JSONObject jsonObj) {
		String platformData = "";

		try {
			platformData = (String) jsonObj.getJSONObject("android").get(
					"store");

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return platformData;
	}

	private int getIntSharedPref(String name) {
		SharedPreferences preferences = context.getSharedPreferences(
				AppState.dbNotiCount, Activity.MODE_PRIVATE);
		return preferences.getInt(name, 0);
	}

	/**
	 * Returns android.webpage, with the same "" fallback as getStoreUrl.
	 */
	public static String getWebpageUrl(JSONObject jsonObj) {
		String platformData = "";

		try {
			platformData = (String) jsonObj.getJSONObject("android").get(
					"webpage");

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return platformData;
	}

	public Fragment newVisaWaiverFragment() {
		return new VisaWaiverFragment();
	}

	public Fragment newOfficeHoursFragment() {
		return new OfficeHoursFragment();
	}

	public Fragment newAppInfoOfficeHoursHqFragment() {
		return new AppInfoOfficeHoursHqFragment();
	}

	public Fragment newAppInfoOfficeHoursBoFragment() {
		return new AppInfoOfficeHoursBoFragment();
	}

	public Fragment newOfficeHoursPoFragment() {
		return new OfficeHoursPoFragment();
	}

	public Fragment newOfficeHoursBdrFragment() {
		return new OfficeHoursBdrFragment();
	}

	public Fragment newOfficeHoursMrFragment() {
		return new OfficeHoursMrFragment();
	}

	public Fragment newOfficeHoursRoFragment() {
		return new OfficeHoursRoFragment();
	}

	public Fragment newAppInfoEServicesFragment() {
		return new AppInfoEServicesFragment();
	}

	public Fragment newAppInfo1868Fragment() {
		return new AppInfo1868Fragment();
	}

	public Fragment newAppInfoFaqsFragment() {
		return new AppInfoFaqsFragment();
	}

	public Fragment newAppSettingFragment() {
		return new AppSettingFragment();
	}

	/**
	 * The settings page in its first-run mode, after the first-run steps that need only the
	 * preferences (StartReminderFragment's LaunchCheckTask takes the same path).
	 */
	public Fragment initialSetupFragment(SharedPreferences preferences) {
		// The profile default and the init flag are saved before the fragment is built, so the
		// stored flag already reads 1 while the first-run page is showing.
		initProfileIfUnset(preferences);
		saveInitFlag(preferences, 1);
		Fragment frag = newAppSettingFragment();
		Bundle args = new Bundle();
		args.putBoolean("FirstInitialization", true);
		frag.setArguments(args);
		return frag;
	}

	public Fragment newAppAboutFragment() {
		return new AppAboutFragment();
	}

	public Fragment newDisclaimerFragment() {
		return new DisclaimerFragment();
	}

	public Fragment newPrivacyPolicyFragment() {
		return new PrivacyPolicyFragment();
	}

	public Fragment newCopyrightFragment() {
		return new CopyrightFragment();
	}

	public Intent newOsNotSupportIntent() {
		return new Intent(context, OSNotSupport.class);
	}

	/**
	 * Returns 0 for up, 1 for down, 2 for left, 3 for right, or 99 when neither axis passes. Speed
	 * and distance must both be strictly greater than 100. The horizontal test runs first, so a
	 * diagonal swipe that passes both counts as left or right. Example: from (300, 200) to (150,
	 * 260) with velocityX -800 gives diffX 150, so the result is 2.
	 */
	public int getSwipeDirection(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		float x1 = e1.getX();
		float y1 = e1.getY();

		float x2 = e2.getX();
		float y2 = e2.getY();

		int SWIPE_MIN_DISTANCE = 100;
		int SWIPE_THRESHOLD_VELOCITY = 100;
		float diffX = Math.abs(x1 - x2);
		float diffY = Math.abs(y1 - y2);

		int direction = 99; // no swipe recognised

		if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
				&& diffX > SWIPE_MIN_DISTANCE) {
			if (x1 > x2) {
				// Swipe Left
				direction = 2;
			} else {
				// Swipe Right
				direction = 3;
			}
		} else if (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY
				&& diffY > SWIPE_MIN_DISTANCE) {
			if (y1 > y2) {
				// Swipe Up
				direction = 0;
			} else {
				// Swipe Down
				direction = 1;
			}
		}

		return direction;
	}

	public Intent newViewIntent(String url) {
		// An ACTION_VIEW intent with the parsed URL lets the system pick which app opens it. The
		// caller still has to start the intent.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		return intent;
	}

	public Fragment newParCaptchaFragment(int resultCode,
			int scanOrInput, String enquiryType, String captchaQrCode,
			String captchaNat1, String captchaPassportNo1,
			String captchaSlipNo1, String captchaSlipNo1Rrn1,
			String captchaSlipNo1Rrn2, String captchaSlipNo1Rrn3,
			String captchaSlipNo1Rrn4, String captchaNat2,
			String captchaPassportNo2, String captchaDob2,
			String captchaDob2Day, String captchaDob2Mth,
			String captchaDob2Yr) {
		// Every argument goes into the Bundle under a fixed key, nulls included. Changing a key
		// string here changes where the value is found.
		Fragment fragment = new ParCaptchaFragment();
		Bundle args = new Bundle();
		args.putInt("RESULT_CODE", resultCode);
		args.putInt("PAREnquiryScanOrInput", scanOrInput);
		args.putString("QR_CODE_ENQUIRY_TYPE", enquiryType);

		args.putString("PAR_CAPTCHA_QR_CODE", captchaQrCode);
		args.putString("PAR_CAPTCHA_NAT_1", captchaNat1);
		args.putString("PAR_CAPTCHA_PASSPORT_NO_1", captchaPassportNo1);
		args.putString("PAR_CAPTCHA_SLIP_NO_1", captchaSlipNo1);
		args.putString("PAR_CAPTCHA_SLIP_NO_1_RRN1", captchaSlipNo1Rrn1);
		args.putString("PAR_CAPTCHA_SLIP_NO_1_RRN2", captchaSlipNo1Rrn2);
		args.putString("PAR_CAPTCHA_SLIP_NO_1_RRN3", captchaSlipNo1Rrn3);
		args.putString("PAR_CAPTCHA_SLIP_NO_1_RRN4", captchaSlipNo1Rrn4);
		args.putString("PAR_CAPTCHA_NAT_2", captchaNat2);
		args.putString("PAR_CAPTCHA_PASSPORT_NO_2", captchaPassportNo2);
		args.putString("PAR_CAPTCHA_DOB_2", captchaDob2);
		args.putString("PAR_CAPTCHA_DOB_2_DAY", captchaDob2Day);
		args.putString("PAR_CAPTCHA_DOB_2_MTH", captchaDob2Mth);
		args.putString("PAR_CAPTCHA_DOB_2_YR", captchaDob2Yr);

		fragment.setArguments(args);

		return fragment;
	}

	public Fragment newParResultFragment(String parResultPassportNo,
			String parResultNat,
			String parResultSlipNo, String parResultResult, long parEnquiryDate,
			long parExpiryDate) {
		Fragment fragment = new ParResultFragment();
		Bundle args = new Bundle();
		args.putString("PAR_RESULT_PASSPORT_NO", parResultPassportNo);
		args.putString("PAR_RESULT_NAT", parResultNat);
		args.putString("PAR_RESULT_SLIP_NO", parResultSlipNo);
		args.putString("PAR_RESULT_RESULT", parResultResult);
		args.putLong("PAR_RESULT_ENQUIRY_DATE", parEnquiryDate);
		args.putLong("PAR_RESULT_EXPIRY_DATE", parExpiryDate);
		fragment.setArguments(args);
		return fragment;
	}

	public Fragment newParConfirmationFragment(
			String parConfirmationPassportNo, String parConfirmationNat,
			String parConfirmationSurname, String parConfirmationGivenname,
			String parConfirmationDOB, String parConfirmationPassIssuePlace,
			String parConfirmationPassExpiryDate,
			String parConfirmationSlipNo, long parConfirmationEnquiryDate,
			long parConfirmationExpiryDate) {
		// Copies ten values into the Bundle under fixed keys. The two dates stay longs, so they
		// must be read back with getLong.
		Fragment fragment = new ParConfirmationFragment();
		Bundle args = new Bundle();
		args.putString("PAR_CONFIRMATION_PASSPORT_NO",
				parConfirmationPassportNo);
		args.putString("PAR_CONFIRMATION_NAT", parConfirmationNat);
		args.putString("PAR_CONFIRMATION_SURNAME", parConfirmationSurname);
		args.putString("PAR_CONFIRMATION_GIVENNAME",
				parConfirmationGivenname);
		args.putString("PAR_CONFIRMATION_DOB", parConfirmationDOB);
		args.putString("PAR_CONFIRMATION_PASSISSUEPLACE",
				parConfirmationPassIssuePlace);
		args.putString("PAR_CONFIRMATION_PASSEXPIRYDATE",
				parConfirmationPassExpiryDate);
		args.putString("PAR_CONFIRMATION_SLIP_NO", parConfirmationSlipNo);

		args.putLong("PAR_CONFIRMATION_ENQUIRY_DATE",
				parConfirmationEnquiryDate);
		args.putLong("PAR_CONFIRMATION_EXPIRY_DATE",
				parConfirmationExpiryDate);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Centres the text, allows wrapping, and applies the background and text style. It returns the
	 * same view so calls can be chained, and setTextAppearance uses the stored context.
	 */
	public TextView styleTextView(String content, int drawableRes, int styleRes,
			TextView textView) {
		textView.setGravity(Gravity.CENTER);
		textView.setSingleLine(false);
		textView.setText(content);
		textView.setBackgroundResource(drawableRes);
		textView.setTextAppearance(context, styleRes);
		return textView;
	}

	/**
	 * 0, 1 and 2 give en, zh and cn, 99 follows the device through getDeviceLanguage, and any
	 * other index gives en. These are the codes applyLocale accepts.
	 */
	public String getLanguageCode(int pref) {
		String lang;
		switch (pref) {
		case 0:
			lang = "en";
			break;
		case 1:
			lang = "zh";
			break;
		case 2:
			lang = "cn";
			break;
		case 99:
			lang = getDeviceLanguage();
			if (!lang.equalsIgnoreCase("en")
					&& !lang.equalsIgnoreCase("zh")
					&& !lang.equalsIgnoreCase("cn")) {
				lang = "en";
			}
			break;
		default:
			lang = "en";
			break;
		}

		return lang;
	}

	/**
	 * Zeroes all ten section counts and the four totals in memory, then stores zero for the ten in
	 * the counter file. Unlike the single-section resets it does not call refreshCounterViews, so
	 * badge views keep their old numbers until something refreshes them.
	 */
	public void resetCounters() {
		AppState.homepageBadgeCount = 0;
		AppState.messageFromUsBadgeCount = 0;
		AppState.eServicesBadgeCount = 0;
		AppState.statusEnquiryBadgeCount = 0;
		AppState.tel1868BadgeCount = 0;
		AppState.foreignParBadgeCount = 0;
		AppState.pressReleaseBadgeCount = 0;
		AppState.visaFreeBadgeCount = 0;
		AppState.openingHoursBadgeCount = 0;
		AppState.faqBadgeCount = 0;
		AppState.totalBadgeCount = 0;
		AppState.menuInfoBadgeCount = 0;
		AppState.toolbarBadgeCount = 0;
		AppState.launcherBadgeCount = 0;
		saveCounterPref(AppState.homepageNotiCount, 0);
		saveCounterPref(AppState.messageFromUsNotiCount, 0);
		saveCounterPref(AppState.eServicesNotiCount, 0);
		saveCounterPref(AppState.statusEnquiryNotiCount, 0);
		saveCounterPref(AppState.tel1868NotiCount, 0);
		saveCounterPref(AppState.foreignParNotiCount, 0);
		saveCounterPref(AppState.pressReleaseNotiCount, 0);
		saveCounterPref(AppState.visaFreeNotiCount, 0);
		saveCounterPref(AppState.openingHoursNotiCount, 0);
		saveCounterPref(AppState.faqNotiCount, 0);
	}

	/**
	 * Only sets up the builder, so the caller still creates and shows the dialog. The neutral
	 * button has no action, and because the dialog cannot be cancelled, that button is the only
	 * way to close it.
	 */
	public void setupAlertBuilder(AlertDialog.Builder alertBuilder, String title,
			String content, Drawable warningIcon, String btnmsg) {
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(content);
		alertBuilder.setIcon(warningIcon);

		alertBuilder.setCancelable(false);

		alertBuilder.setNeutralButton(btnmsg,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Nothing
					}
				});
	}

	/**
	 * Stored under PrefInitFlag, which getInitFlag reads with 0 as the default.
	 */
	public void saveInitFlag(SharedPreferences preferences,
			int flag) {
		savePrefInt(preferences, "PrefInitFlag", flag);
	}

	/**
	 * Compares the codes ignoring case and does nothing when they match. Otherwise it stores idx
	 * under PrefLangSetting and applies currentLang, so idx must be the index getLanguageCode maps
	 * to that code (0 en, 1 zh, 2 cn), or the stored setting and the shown locale will disagree.
	 * Returns whether anything changed.
	 */
	public boolean changeLanguageIfNeeded(Activity activity, SharedPreferences preferences,
			String oldLang, String currentLang, int idx) {
		boolean changeLng = false;
		if (!currentLang.equalsIgnoreCase(oldLang)) {
			savePrefInt(preferences, "PrefLangSetting", idx);
			applyLocale(activity, currentLang);
			changeLng = true;
		}

		return changeLng;
	}

	public int getInitFlag(SharedPreferences preferences) {
		return preferences.getInt("PrefInitFlag", 0);
	}

	/**
	 * The tab id travels in the Bundle under TAB_ID_SET_ON.
	 */
	public Fragment newTabFragment(int id) {
		Fragment frag = new AppInfoFragment();
		Bundle args = new Bundle();
		args.putInt("TAB_ID_SET_ON", id);
		frag.setArguments(args);
		return frag;
	}

	public Fragment newFvResultFragment(String fvPassportNo,
			String fvNat, String fvDOB,
			String fvResult, long fvEnquiryDate, long fvExpiryDate) {
		Fragment frag = new FvResultFragment();
		Bundle args = new Bundle();
		args.putString("FV_RESULT_PASSPORT_NO", fvPassportNo);
		args.putString("FV_RESULT_NAT", fvNat);
		args.putString("FV_RESULT_DOB", fvDOB);
		args.putString("FV_RESULT_RESULT", fvResult);
		args.putLong("FV_RESULT_ENQUIRY_DATE", fvEnquiryDate);
		args.putLong("FV_RESULT_EXPIRY_DATE", fvExpiryDate);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Restores the ten counts from the counter file and recomputes the totals. It leaves the badge
	 * views alone, so refreshCounterViews must follow if the badges are on screen.
	 */
	public void loadCounters() {
		AppState.homepageBadgeCount = getIntSharedPref(AppState.homepageNotiCount);
		AppState.messageFromUsBadgeCount = getIntSharedPref(AppState.messageFromUsNotiCount);
		AppState.eServicesBadgeCount = getIntSharedPref(AppState.eServicesNotiCount);
		AppState.statusEnquiryBadgeCount = getIntSharedPref(AppState.statusEnquiryNotiCount);
		AppState.tel1868BadgeCount = getIntSharedPref(AppState.tel1868NotiCount);
		AppState.foreignParBadgeCount = getIntSharedPref(AppState.foreignParNotiCount);
		AppState.pressReleaseBadgeCount = getIntSharedPref(AppState.pressReleaseNotiCount);
		AppState.visaFreeBadgeCount = getIntSharedPref(AppState.visaFreeNotiCount);
		AppState.openingHoursBadgeCount = getIntSharedPref(AppState.openingHoursNotiCount);
		AppState.faqBadgeCount = getIntSharedPref(AppState.faqNotiCount);
		recalcTotalCounter();
	}

	/**
	 * An unset setting reads as 99 here, so the device language is applied until a choice is
	 * stored.
	 */
	public void applyStoredLocale(Activity activity, SharedPreferences preferences) {
		applyLocale(
			activity,
			getLanguageCode(
				getLanguagePref(preferences)
			)
		);
	}

	/**
	 * Stored under PrefProfileSetting. getProfileSetting reads it with 99 as the default, and
	 * initProfileIfUnset replaces that default with 0.
	 */
	public void saveProfileSetting(SharedPreferences preferences,
			int val) {
		savePrefInt(preferences, "PrefProfileSetting", val);
	}

	/**
	 * Reads PrefLangSetting with 99 as the default, where getLanguageSetting uses 0.
	 * initLanguageIfUnset relies on 99 to detect a first run.
	 */
	public int getLanguagePref(SharedPreferences preferences) {
		return preferences.getInt("PrefLangSetting", 99);

	}

	/**
	 * Decodes a raw resource as a full-colour ARGB_8888 bitmap wrapped in a BitmapDrawable. The
	 * stream is closed after decoding, and a failure to close is only printed.
	 */
	public Drawable loadRawDrawable(int resid) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPurgeable = true;
		options.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(resid);
		Drawable drawable = new BitmapDrawable(BitmapFactory.decodeStream(is, null, options));
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * The order matters. The total is recomputed after zeroing so the badges leave out this
	 * section, and refreshCounterViews runs last so it shows the new total. Every other
	 * single-section reset below follows the same four steps.
	 */
	public void resetHomepageCounter() {
		AppState.homepageBadgeCount = 0;
		recalcTotalCounter();
		saveCounterPref(AppState.homepageNotiCount, 0);
		refreshCounterViews();
	}

	/**
	 * Acts only on a first run, when the setting reads 99. The device language becomes a code and
	 * its matching index, and the empty old code makes changeLanguageIfNeeded save and apply it.
	 * Example: a zh_CN device gives cn and index 2, after which the setting reads 2 and later
	 * calls do nothing.
	 */
	public void initLanguageIfUnset(Activity activity, SharedPreferences preferences) {
		int val = getLanguagePref(preferences);
		String lang = getLanguageCode(val);
		if (val == 99) {
			int idx;
			if (lang.equalsIgnoreCase("zh")) {
				idx = 1;
			} else if (lang.equalsIgnoreCase("cn")) {
				idx = 2;
			} else {
				idx = 0;
			}
			changeLanguageIfNeeded(activity, preferences, "", lang, idx);
		}

	}

	/**
	 * Stored under PrefReminderSetting, which getReminderSetting reads with 1 as the default.
	 */
	public void saveReminderSetting(SharedPreferences preferences,
			int val) {
		savePrefInt(preferences, "PrefReminderSetting", val);
	}

	public int getProfileSetting(SharedPreferences preferences) {
		return preferences.getInt("PrefProfileSetting", 99);
	}

	/**
	 * Parses the XML resource as a colour state list. A missing resource or bad XML gives null
	 * instead of an exception.
	 */
	public ColorStateList getColorStateList(int id) {
		ColorStateList colors = null;
		try {
			XmlResourceParser xpp = context.getResources().getXml(id);
			colors = ColorStateList.createFromXml(context.getResources(), xpp);
		} catch (Exception e) {
			colors = null;
		}

		return colors;
	}

	public void resetMessageFromUsCounter() {
		AppState.messageFromUsBadgeCount = 0;
		recalcTotalCounter();
		saveCounterPref(AppState.messageFromUsNotiCount, 0);
		refreshCounterViews();
	}

	/**
	 * Stored under PrefTextsizeSetting, which getTextsizeSetting reads with 1 as the default.
	 */
	public void saveTextsizeSetting(SharedPreferences preferences,
			int val) {
		savePrefInt(preferences, "PrefTextsizeSetting", val);
	}

	public int getReminderSetting(SharedPreferences preferences) {
		return preferences.getInt("PrefReminderSetting", 1);
	}

	public void resetEServicesCounter() {
		AppState.eServicesBadgeCount = 0;
		recalcTotalCounter();
		saveCounterPref(AppState.eServicesNotiCount, 0);
		refreshCounterViews();
	}

	public int getTextsizeSetting(SharedPreferences preferences) {
		return preferences.getInt("PrefTextsizeSetting", 1);
	}

	public void resetStatusEnquiryCounter() {
		AppState.statusEnquiryBadgeCount = 0;
		recalcTotalCounter();
		saveCounterPref(AppState.statusEnquiryNotiCount, 0);
		refreshCounterViews();
	}

	public void resetTel1868Counter() {
		AppState.tel1868BadgeCount = 0;
		recalcTotalCounter();
		saveCounterPref(AppState.tel1868NotiCount, 0);
		refreshCounterViews();
	}

	/**
	 * Writes 0 only while the stored profile still reads as the default 99, so a chosen profile is
	 * never overwritten.
	 */
	public void initProfileIfUnset(SharedPreferences preferences) {
		if (getProfileSetting(preferences) == 99) {
			saveProfileSetting(preferences, 0);
		}
	}

	public Fragment newCpWaitingFragment(SharedPreferences preferences) {
		Fragment frag = new CpWaitingTimeFragment();
		Bundle args = new Bundle();
		args.putInt("CP_ArrDepQueueType", 0);
		// Also sets AppState.waitingTimeQueueType and AppState.waitingTimeProfileId to the queue type and profile
		// passed here, so newCpArrDepFragment reopens the same list.
		AppState.waitingTimeQueueType = 0;
		// Both reads return the same stored profile, which is 99 if none was ever saved.
		args.putInt("Display_ProfileID", getProfileSetting(preferences));
		AppState.waitingTimeProfileId = getProfileSetting(preferences);
		frag.setArguments(args);
		return frag;
	}

	public void resetForeignParCounter() {
		AppState.foreignParBadgeCount = 0;
		recalcTotalCounter();
		saveCounterPref(AppState.foreignParNotiCount, 0);
		refreshCounterViews();
	}

	public void resetPressReleaseCounter() {
		AppState.pressReleaseBadgeCount = 0;
		recalcTotalCounter();
		saveCounterPref(AppState.pressReleaseNotiCount, 0);
		refreshCounterViews();
	}

	public void resetVisaFreeCounter() {
		AppState.visaFreeBadgeCount = 0;
		recalcTotalCounter();
		saveCounterPref(AppState.visaFreeNotiCount, 0);
		refreshCounterViews();
	}

	public void resetOpeningHoursCounter() {
		AppState.openingHoursBadgeCount = 0;
		recalcTotalCounter();
		saveCounterPref(AppState.openingHoursNotiCount, 0);
		refreshCounterViews();
	}

	public void resetFaqCounter() {
		AppState.faqBadgeCount = 0;
		recalcTotalCounter();
		saveCounterPref(AppState.faqNotiCount, 0);
		refreshCounterViews();
	}

	/**
	 * Reduces the device locale to en, zh or cn. Chinese with country CN gives cn, Chinese with
	 * any other country or none gives zh, and every other language gives en. Example: zh-HK gives
	 * zh. From API 24 the first entry of the locale list is used.
	 */
	public String getDeviceLanguage() {
		Locale locale = context.getResources().getConfiguration().locale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = context.getResources().getConfiguration()
					.getLocales().get(0);
		}
		String langCode = locale.getLanguage();
		String countryCode = locale.getCountry();
		if (langCode.equalsIgnoreCase("zh")) {
			if (countryCode.equalsIgnoreCase("CN")) {
				langCode = "cn";
			} else {
				langCode = "zh";
			}
		} else {
			langCode = "en";
		}
		
		return langCode;
	}

	/**
	 * The message shown when the display language changed while a screen was in the background.
	 */
	public String getLanguageChangedMessage() {
		return context.getResources().getString(R.string.txtMsgLanguageChanged);
	}

	/**
	 * Produces "?tid=" followed by a twelve-digit day, month, year, hour, minute and second stamp
	 * in local time, then the text of a random double such as "0.4173…". Two ids made in the same
	 * second still differ through the random part.
	 */
	public String buildTransactionId() {
		Calendar calendar = Calendar.getInstance();
		String transactionId = "?tid=";
		String pattern = "ddMMyyHHmmss";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern,
				Locale.US);
		transactionId += simpleDateFormat.format(calendar.getTime());
		SecureRandom ran = new SecureRandom();
		transactionId += String.valueOf(ran.nextDouble());
		return transactionId;
	}

	/**
	 * Returns true when Wi-Fi, WiMAX or mobile data reports connected. A type the device lacks
	 * returns null info and counts as not connected. Any exception, such as a missing permission,
	 * gives false.
	 */
	public boolean isNetworkAvailable() {
		boolean isConnected = false;
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// check if have internet connection
			NetworkInfo wiFiNetworkInfo = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo wimaxNetworkInfo = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
			NetworkInfo mobileNetworkInfo = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			boolean wiFiNetwork = false;
			boolean wimaxNetwork = false;
			boolean mobileNetwork = false;

			if (wiFiNetworkInfo != null) {
				wiFiNetwork = wiFiNetworkInfo.isConnected();
			}

			if (wimaxNetworkInfo != null) {
				wimaxNetwork = wimaxNetworkInfo.isConnected();
			}

			if (mobileNetworkInfo != null) {
				mobileNetwork = mobileNetworkInfo.isConnected();
			}

			if (wiFiNetwork || wimaxNetwork || mobileNetwork) {
				isConnected = true;
			}

		} catch (Exception ex) {
			// handle case where user does not allow application to use
			// internet (wifi, cellular internet)

		}

		return isConnected;
	}

	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, if MainControlActivity is already in the task, the activities
	 * above it are finished instead of a new copy being stacked on top.
	 */
	public Intent newMainControlIntent() {
		Intent intent = new Intent(context, MainControlActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public Fragment newMainControlFragment() {
		return new MainControlFragment();
	}

	public Fragment newStartReminderFragment() {
		return new StartReminderFragment();
	}

	public Fragment newReminderFragment() {
		return new ReminderFragment();
	}

	public Fragment newParDisclaimerFragment() {
		return new ParDisclaimerFragment();
	}

	public Fragment newManualInputFragment() {
		return new ManualInputFragment();
	}


	public Fragment newQrScanFragment() {
		return new QrScanFragment();
	}
	
	/**
	 * Reuses the queue type and profile last set by newCpWaitingFragment, so it reopens the same
	 * waiting-time list. Before that method has run, it passes whatever AppState holds.
	 */
	public Fragment newCpArrDepFragment() {
		Fragment frag = new CpWaitingTimeFragment();
		Bundle args = new Bundle();
		args.putInt("CP_ArrDepQueueType", AppState.waitingTimeQueueType);
		args.putInt("Display_ProfileID", AppState.waitingTimeProfileId);
		frag.setArguments(args);
		return frag;
	}

	public Fragment newAppInfoSelectFragment() {
		return new AppInfoSelectFragment();
	}

	public Fragment newVisaInfoFragment() {
		return new VisaInfoFragment();
	}

	public Fragment newVisaFreeFragment() {
		return new VisaFreeFragment();
	}


}
