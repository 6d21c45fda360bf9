/*
 * Collects the application's fixed strings as public static final constants: edition names,
 * service endpoint addresses for update checks, virus database download, cloud scanning, log and
 * statistic upload, account handling, backup, location and rating, and the preferences file name
 * with the keys stored in it. Nothing is computed here. Each value is a compile-time constant, so
 * classes that read it get the value inlined, and changing one means recompiling those classes as
 * well.
 */
package com.dortarex.MobiImoreClients;

public class CommonDefine {
//应用程序名称//
	public static final String APP_NAME = "MobiImoreClient";
	
	public static final String MobiShield_Version = " MobiShield_professional";
	
	/**
	 * Edition names as exact strings; String.equals comparisons against them are case- and
	 * whitespace-sensitive.
	 */
	public static final String MobiShield_Ver_Pro = "MobiShield_professional";
	public static final String MobiShield_Ver_Free = "MobiShield_free";
	public static final String MobiShield_Ver_YHD = "MobiShield_YHD";

//激活
	public static final String YHD_ACTIVATE_URL = "http://product.vendor.example/mobicalllog/post.php";

//软件信息配置//
	public static final String QUERY_SW_URL = "http://s.vendor.example/sfupd/getnewver.php?appname=%1$s&ver=%2$s&apilevel=3";
	
//病毒库更新信息配置//
	public static final String QUERY_DBVER_URL = "http://service.vendor.example/antivirus/getver.php?sys=android";
	/**
	 * Like the version query above, this address already has a query string, so any extra
	 * parameter is joined with & rather than ?.
	 */
	public static final String UPDATE_DB_URL = "http://service.vendor.example/antivirus/getavdb.php?sys=android";
	public static final String CLOUDSCAN_URL = "http://service.vendor.example/antivirus/vir_cloud.php";
	public static final String UPLOAD_SCANRECORD_URL = "http://service.vendor.example/antivirus/postantilog.php";
	public static final String UPLOAD_DEX_URL = "http://service.vendor.example/antivirus/vir_dex.php";
	public static final String UPLOAD_STATISTIC_URL = "http://service.vendor.example/statistic/statistic.php";


//用户登录更新信息配置//
	public static final String USER_LOGIN_URL = "https://service.vendor.example/backup/bk_login.php";
	/**
	 * The account addresses (login, registration, password change) use HTTPS, while the other
	 * service addresses here use HTTP.
	 */
	public static final String USER_REG_URL = "https://service.vendor.example/backup/bk_reg.php";
	public static final String MODIFY_PWD_URL = "https://service.vendor.example/backup/bk_modifypwd.php";

//备份配置//
	public static final String BACKUP_URL = "http://service.vendor.example/backup/bk_post.php";
	public static final String BK_BACKLIST_URL = "http://service.vendor.example/backup/bk_baklist.php";
	public static final String BK_GET_FILE_URL = "http://service.vendor.example/backup/bk_getfileurl.php";
	public static final String DELETE_BACKUP_DATA_URL = "http://service.vendor.example/backup/bk_deletefile.php";
//安全服务配置//
	public static final String SECURITY_GPS_POS_URL = "http://s.vendor.example/s/dogpos.php?lng=";
	
//系统配置//
	public static final String PREF_NAME = "DortaRex_MobiImoreClient";
	
	/**
	 * PREF_KEY_ constants are key strings in a preferences file. Renaming one leaves values saved
	 * under the old key unread. Reading a key with a different type than it was written with makes
	 * SharedPreferences throw ClassCastException.
	 */
	public static final String PREF_KEY_HASLOGIN = "HasLogin";
	public static final String PREF_KEY_HASREG = "HasRegistered";
	
	public static final String PREF_KEY_IS_LOCK = "isLock";
	public static final String PREF_KEY_PWD = "UserPWD";
	public static final String PREF_KEY_EMAIL = "UserEMail";
	public static final String PREF_KEY_DB_VERSION = "DBVersion";
	public static final String PREF_KEY_DB_VERSION_TO_CMP = "DBVersionToCmp";
	public static final String PREF_KEY_LAST_FAST_SCAN = "LastFastScanTime";
	public static final String PREF_KEY_LAST_FULL_SCAN = "LastFullScanTime";
	public static final String PREF_KEY_LAST_CLOUD_SCAN = "LastCloudScanTime";
	public static final String PREF_KEY_AUTOLOGIN = "AutoLogin";
	public static final String PREF_KEY_LAST_BACKUP = "LastBackupTime";

	public static final String PREF_KEY_AUTO_HIDDEN = "AutoHidden";
	public static final String PREF_KEY_HIDDEN_POWER = "HiddenPower";
	public static final String PREF_KEY_REMOTE_POWER = "RemotePower";
	public static final String PREF_KEY_OPEN_TIMES = "OpenTimes";
	public static final String PREF_KEY_IMSI = "imsi";
	public static final String PREF_KEY_SIM_TYPE = "simtype";
	public static final String PREF_KEY_RECEIVE_ALARM_TEL = "ReceiveTel";
	public static final String PREF_KEY_RECEIVE_CONTENT = "ReceiveContent";
	
	public final static String PREF_KEY_HAS_ACTIVATED = "HasActivated";
	public final static String PREF_KEY_FREE_REGISTERED = "IsFreeRegistered";
	public final static String PREF_KEY_ENABLE_MONITOR = "EnableMonitor";
	
	public final static String PREF_KEY_GRYOSCOPE_ALARM = "GryoscopeAlarm";
	public final static String PREF_KEY_GRYOSCOPE_ALARM_TYPE = "GryoscopeAlarmShakeType";
	public final static String PREF_KEY_GRYOSCOPE_LOCK_BY_HOME = "GryoscopeLockByHome";
	
	public final static String PREF_KEY_RELOAD_VIRUSDB = "ReloadVirusDB";
	
	public static final String PREF_KEY_LAST_POST = "LastPostTime";
	public final static String PREF_KEY_ENABLE_TRAFFIC_MONITOR = "EnableTrafficMonitor";
	public final static String PREF_KEY_SETTLEMENT_DAY = "SettlementDay";
	public final static String PREF_KEY_ENABLE_OVER_WARNING = "EnableOverWarning";
	public final static String PREF_KEY_MONTH_TRAFFIC_LIMIT = "MonthTrafficLimit";
	public final static String PREF_KEY_MONTH_TRAFFIC_WARNING = "MonthTrafficWarning";
	public final static String PREF_KEY_DAY_TRAFFIC_WARNING = "DayTrafficWarning";
	public final static String PREF_KEY_CURRENT_MONTH_CLEAR = "CurrentMonthClear";

	/**
	 * Running traffic totals for today and the month per network type, with the day they belong
	 * to; the Sys-prefixed keys hold receive and transmit counts separately.
	 */
	public final static String PREF_KEY_TODAY_WIFI = "TodayWifi";
	public final static String PREF_KEY_TODAY_MOBILE = "TodayMobile";
	public final static String PREF_KEY_MONTH_WIFI = "MonthWifi";
	public final static String PREF_KEY_MONTH_MOBILE = "MonthMobile";
	public final static String PREF_KEY_CURRENT_DAY = "CurrentDay";
	public final static String PREF_KEY_TODAY_WIFI_RX_SYS = "SysTodayWifiRx";
	public final static String PREF_KEY_TODAY_WIFI_TX_SYS = "SysTodayWifiTx";
	public final static String PREF_KEY_TODAY_MOBILE_RX_SYS = "SysTodayMobileRx";
	public final static String PREF_KEY_TODAY_MOBILE_TX_SYS = "SysTodayMobileTx";
	
	/**
	 * Rating endpoints: one submits a rating, the other fetches app information.
	 */
	public static final String SET_RATE_URL = "http://product.vendor.example/anti_shield/req_app_rate.php";
	public static final String GET_RATE_URL = "http://product.vendor.example/anti_shield/get_app_info.php";
}
