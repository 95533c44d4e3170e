/*
 * Builds every server URL from the scheme, host and port of URL_SETTINGS, which is parsed once per
 * instance, and keeps device-side values in a private SharedPreferences file. Nothing is cached in
 * fields, so every getter reads the file on each call. Every setter commits synchronously, so the
 * next getter already sees the new value. applySettings writes the fetched settings JSON in one
 * commit, and the required-version, resource-bundle, auto-register and location-wording getters
 * read back whatever it last stored.
 */
package jp.valdefen.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.valdefen.libs.inmem.InmemCacheUtil;
import jp.valdefen.util.Crypto;

/**
 * アプリの設定。サーバの URL は設定ファイル URL_SETTINGS のスキーム・ホスト・ポートから作る。
 * 端末に保存する値は SharedPreferences に置く。
 */
public class Config {

	/** ゲームサーバ上の設定ファイル。システムプロパティ calamity2.settings で差し替えられる */
	public static final String URL_SETTINGS = System.getProperty("calamity2.settings", "http://game.studio.example/calamity2/settings.json");

	public static final boolean debuggable = false;

	public static final boolean isAppDebug = false;

	private static final String PREFS_NAME = "config";
	private static final String KEY_SID = "sid";
	private static final String KEY_DEVICE_PIXEL_RATIO = "devicePixcelRatio";
	private static final String KEY_REFERRER = "referrer";
	private static final String KEY_OPEN_CONVERSION_PAGE = "openConversionPage";
	private static final String KEY_VERSION_CODE_OF_LAST_LAUNCH = "versionCodeOfLastLaunch";
	private static final String KEY_C2DM_REGISTRATION_ID = "c2dmRegistrationId";
	private static final String KEY_C2DM_REGISTRATION_TIME = "c2dmRegistrationTime";
	/**
	 * KEY_REQUIRED_VERSION, KEY_RESOURCE_BUNDLE_URL, KEY_LOCATION_SETTING_WORDING and
	 * KEY_AUTO_REGISTER are both preference keys and the JSON field names that applySettings
	 * reads, so renaming one changes both at once.
	 */
	private static final String KEY_REQUIRED_VERSION = "requiredVersion";
	private static final String KEY_RESOURCE_BUNDLE_URL = "resourceBundleUrl";
	private static final String KEY_LOCATION_SETTING_WORDING = "locationSettingWording";
	private static final String KEY_AUTO_REGISTER = "autoRegister";

	/**
	 * Cookie name returned by Session.getName; the token cookie name below is returned by
	 * getWebBaseAppAndroidTokenCookieName.
	 */
	private static final String SESSION_COOKIE_NAME = "c2sid";
	private static final String TOKEN_COOKIE_NAME = "c2_android_token";
	private static final String LOCATION_CHECK_KEY = "LOCATION_CHECK_KEY_PLACEHOLDER";

	private final Context context;
	private final SharedPreferences prefs;
	/**
	 * Session is a non-static inner class, so it reads and writes the same prefs as this Config.
	 */
	private final Session session = new Session();

	/** URL_SETTINGS（スキーム・ホスト・ポートを各 URL に使う） */
	private final Uri settings = Uri.parse(URL_SETTINGS);

	public Config(Context context) {
		this.context = context;
		// Every Config built on the same Context shares this one private preferences file, so
		// instances see each other's commits.
		this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** セッションCookie の名前と値 */
	public class Session {
		public String getName() {
			return SESSION_COOKIE_NAME;
		}

		public String getSid() {
			// Null until setSid has been called once.
			return prefs.getString(KEY_SID, null);
		}

		public void setSid(String sid) {
			prefs.edit().putString(KEY_SID, sid).commit();
		}
	}

	public Session getSession() {
		return session;
	}

	public int getVersionCode() {
		return InmemCacheUtil.getVersionCode(context);
	}

	public int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}

	public String getCookieDomain() {
		return settings.getHost();
	}

	/** トークンCookie を置くドメイン（ゲームサーバの親ドメイン） */
	public String getCookieWebBaseAppDomain() {
		// Drops the first label only when at least two dots exist: "a.b.c" gives "b.c", while
		// "b.c" and a dotless host come back unchanged, so the result is never a bare top-level
		// label.
		String host = settings.getHost();
		int dot = host.indexOf('.');
		return dot >= 0 && host.indexOf('.', dot + 1) >= 0 ? host.substring(dot + 1) : host;
	}

	public String getWebBaseAppAndroidTokenCookieName() {
		return TOKEN_COOKIE_NAME;
	}

	public String generateToken() {
		try {
			// The plaintext has the form "1:<currentTimeMillis>:<versionCode>"; any exception from
			// Crypto yields "" instead of propagating.
			return Crypto.encrypt("1:" + System.currentTimeMillis() + ":" + getVersionCode());
		} catch (Exception e) {
			return "";
		}
	}

	public String getBaseUrl() {
		return settings.getScheme() + "://" + settings.getEncodedAuthority() + "/calamity2/";
	}

	public String getImageBaseUrl() {
		// Keeps the settings scheme and port but always uses a fixed CDN host; getPort is -1 when
		// the settings URL has no port, which leaves the suffix out.
		return settings.getScheme() + "://cdn.gs.example" + (settings.getPort() > 0 ? ":" + settings.getPort() : "") + "/calamity2/img/";
	}

	public String getUrlOfStart() {
		return getBaseUrl() + "top";
	}

	public String getUrlOfResume() {
		return getBaseUrl() + "resume";
	}

	public String getUrlOfUpgrade() {
		return getBaseUrl() + "upgrade";
	}

	public String getUrlOfGuestCheckInPage() {
		return getBaseUrl() + "guest/checkin";
	}

	public String getUrlOfGuestCheckInPost() {
		return getBaseUrl() + "guest/checkin/post";
	}

	public String getUrlOfLocationRegister() {
		return getBaseUrl() + "location/register";
	}

	public String getUrlOfInAppBillingRequest() {
		return getBaseUrl() + "payment/request";
	}

	public String getUrlOfInAppBillingSuccess() {
		return getBaseUrl() + "payment/success";
	}

	public String getLocationCheckKey() {
		return LOCATION_CHECK_KEY;
	}

	public float getDevicePixcelRatio() {
		return prefs.getFloat(KEY_DEVICE_PIXEL_RATIO, 1.0f);
	}

	public void setDevicePixcelRatio(float ratio) {
		prefs.edit().putFloat(KEY_DEVICE_PIXEL_RATIO, ratio).commit();
	}

	/** インストール時のリファラ（無ければ ""） */
	public String getReferrerAtInstalled() {
		return prefs.getString(KEY_REFERRER, "");
	}

	public void setReferrerAtInstalled(String referrer) {
		prefs.edit().putString(KEY_REFERRER, referrer).commit();
	}

	public int getOpenConversionPageFlag() {
		// Reads 0 until setOpenConversionPageFlag stores 1; no method here clears it again.
		return prefs.getInt(KEY_OPEN_CONVERSION_PAGE, 0);
	}

	public void setOpenConversionPageFlag() {
		prefs.edit().putInt(KEY_OPEN_CONVERSION_PAGE, 1).commit();
	}

	/** 前回起動したバージョンより新しいバージョンの初回起動か */
	public boolean isUpdatedAndFirstLaunchOfThisVersion() {
		// A stored 0 means no launch has been recorded yet, so a fresh install answers false. With
		// 12 stored and version 13 running it answers true until updateVersionCodeOfLastLaunch
		// stores 13, so call this check before that update.
		int last = prefs.getInt(KEY_VERSION_CODE_OF_LAST_LAUNCH, 0);
		return last != 0 && last < getVersionCode();
	}

	public void updateVersionCodeOfLastLaunch() {
		prefs.edit().putInt(KEY_VERSION_CODE_OF_LAST_LAUNCH, getVersionCode()).commit();
	}

	public String getC2DMRegistrationId() {
		return prefs.getString(KEY_C2DM_REGISTRATION_ID, "");
	}

	public Long getC2DMRegistrationTime() {
		// Boxed from a primitive default, so it is 0, never null, when no registration was saved.
		return prefs.getLong(KEY_C2DM_REGISTRATION_TIME, 0L);
	}

	public void setC2DMRegistration(String registrationId, long time) {
		prefs.edit().putString(KEY_C2DM_REGISTRATION_ID, registrationId).putLong(KEY_C2DM_REGISTRATION_TIME, time).commit();
	}

	public boolean isAutoRegisterSettingON() {
		return prefs.getBoolean(KEY_AUTO_REGISTER, false);
	}

	public int getRequiredVersionCode() {
		return prefs.getInt(KEY_REQUIRED_VERSION, 0);
	}

	public String getResourceBundleUrl() {
		return prefs.getString(KEY_RESOURCE_BUNDLE_URL, null);
	}

	/** 位置情報設定の文言 [設定画面名, 項目名]。無ければ null */
	public String[] getLocationSettingWording() {
		String joined = prefs.getString(KEY_LOCATION_SETTING_WORDING, null);
		// applySettings always joins exactly two strings with "\n", so a stored value normally
		// splits into [screen name, item name].
		return joined == null ? null : joined.split("\n", 2);
	}

	/**
	 * URL_SETTINGS から読んだ設定を保存する。
	 * {"requiredVersion": 12, "resourceBundleUrl": "http://...txt?key=...", "locationSettingWording": ["...", "..."], "autoRegister": true}
	 */
	public void applySettings(JSONObject settings) {
		SharedPreferences.Editor editor = prefs.edit();
		// Missing fields fall back to 0, null and false, so a settings file that omits a key
		// clears the old value rather than keeping it.
		editor.putInt(KEY_REQUIRED_VERSION, settings.optInt(KEY_REQUIRED_VERSION, 0));
		editor.putString(KEY_RESOURCE_BUNDLE_URL, settings.optString(KEY_RESOURCE_BUNDLE_URL, null));
		editor.putBoolean(KEY_AUTO_REGISTER, settings.optBoolean(KEY_AUTO_REGISTER, false));
		JSONArray wording = settings.optJSONArray(KEY_LOCATION_SETTING_WORDING);
		// Only an array of exactly two entries is kept; any other length or a missing array
		// removes the stored wording.
		if (wording != null && wording.length() == 2) {
			editor.putString(KEY_LOCATION_SETTING_WORDING, wording.optString(0) + "\n" + wording.optString(1));
		} else {
			editor.remove(KEY_LOCATION_SETTING_WORDING);
		}
		// One commit writes all four values together.
		editor.commit();
	}
}
