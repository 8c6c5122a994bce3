/*
 * Persists login, device, notification and map settings in one private SharedPreferences file and
 * hands them back with defaults when nothing is stored. Each setter writes through a single shared
 * Editor and calls apply, so getters see the value at once while the disk write happens in the
 * background; grouped writes such as the login session store several keys in one apply. Three
 * static maps and a static list keep per-key data in memory only, shared by every instance and
 * lost when the process ends. getInstance returns one cached instance created from the first
 * context passed in.
 */
package welratec.global;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * helper to save data like session, shared preferences
 */
public class SessionHelper {
    /**
     * The string values below are the stored preference keys; renaming one leaves values saved
     * under the old key unreadable.
     */
    private static String BASEURL = "baseUrl";
    private static String PACKAGENAME = "packageName";
    private static String USER_ID = "userId";
    private static String STUDENT_ID = "studentId";
    private static String MY_POINT = "myPoint";
    private static String IS_LOGIN = "IsLoggedIn";
    private static String IS_REGISTER = "IsRegisterIn";
    private static String IS_PASSWORD = "IsPassword";
    private static String PARENT_ID = "PARENT_ID";
    private static String PARENT_NAME = "PARENT_NAME";
    private static String PARENT_IMAGE = "PARENT_IMAGE";
    private static String FCM_TOKEN = "fcmToken";
    private static String FCM_SENDER_ID = "fcmSenderId";
    private static String VIBRATE = "vibrate";
    private static String SOUND = "sound";
    private static String SERVERNAME = "SERVERNAME";
    private static String ACTIVATION_KEY = "activationKey";
    private static String IS_ACTIVATION = "isActivate";
    private static String IPADDRESS = "IPADDRESS";
    /**
     * Name of the preference file opened in the constructor.
     */
    private static String SHARE_PREF = "spVTS";
    private static String IMEINO = "imeiN0";
    private static String USER_PASS = "Password";
    private static String LOGIN_STATUS = "Status";
    private static String USER_CODE = "number";
    private static String SEARCH_STRING_NOTIFICAION = "searchStringNotification";
    private static String NOTIFICATION_SWITCH_STATE = "swState";
    private static String IS_DONE = "isDone";
    private static String IS_FROM_LIVE_TRACKING = "isFromLiveTracking";
    private static String USER_TIME_ZONE = "userTimeZone";
    private static String APP_LANGUAGE = "appLanguage";
    /**
     * Public and never written to the preference file, so its contents last only as long as the
     * process.
     */
    public static ArrayList<String> alChildren = new ArrayList<>();

    /**
     * Keyed by the caller's key string and held in memory only, not in the preference file.
     */
    private static HashMap<String, String> childrenPoints = new HashMap<>();
    private static HashMap<String, String> childrenReminders = new HashMap<>();
    private static HashMap<String, Map<Integer, String>> childrenTrips = new HashMap<>();

    private static String IMAGE_DATE_TIME = "imageDateTime";
    private static SessionHelper instanceSessionHelper;
    private Context mContext;
    private SharedPreferences sp;
    private SharedPreferences.Editor edit;

    private static String IS_TRAFFIC_LAYER = "isTrafficLayer";
    private static String MAP_TYPE = "mapType";
    private static String MAP_PROVIDER_DATA = "mapProviderData";
    private static String SELECTED_MAP_PROVIDER_DATA = "selectedMapProviderData";

    public SessionHelper(Context context) {
        mContext = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        sp = mContext.getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
        // A single Editor is kept for the object's whole life and reused by every setter.
        edit = sp.edit();
    }

    /**
     * The first context given is kept for the life of the process; later calls return that same
     * object and ignore their argument.
     */
    public static SessionHelper getInstance(Context context) {
        if (instanceSessionHelper == null)
            instanceSessionHelper = new SessionHelper(context);
        return instanceSessionHelper;
    }

    public String getBaseUrl() {
        // The default host shown here is returned until a base URL has been stored.
        return sp.getString(BASEURL, "http://www.tracker.example/");
    }

    public void setBaseUrl(String baseUrl) {
        edit.putString(BASEURL, baseUrl).apply();
    }

    public String getUserId() {
        return sp.getString(USER_ID, "");
    }

    public void setUserId(String userId) {
        edit.putString(USER_ID, userId).apply();
    }

    public String getStudentId() {
        return sp.getString(STUDENT_ID, "");
    }

    public void setStudentId(String studentId) {
        edit.putString(STUDENT_ID, studentId).apply();
    }

    public boolean isPoint() {
        return sp.getBoolean(MY_POINT, false);
    }

    public void setMyPoint(boolean myPoint) {
        edit.putBoolean(MY_POINT, myPoint).apply();
    }

    public boolean isActivated() {
        return sp.getBoolean(IS_ACTIVATION, false);
    }

    public void addActivation(boolean activation) {
        edit.putBoolean(IS_ACTIVATION, activation).apply();
    }

    public String getPackageName() {
        return sp.getString(PACKAGENAME, "");
    }

    public void setPackageName(String packageName) {
        edit.putString(PACKAGENAME, packageName).apply();
    }

    public String getServerName() {
        return sp.getString(SERVERNAME, "");
    }

    /**
     * Four keys are written and then stored by one apply, so they land together rather than one by
     * one.
     */
    public void addServerDetail(String activationKey, String serverName, String IPAddress, String senderId) {

        edit.putString(ACTIVATION_KEY, activationKey);
        edit.putString(SERVERNAME, serverName);
        edit.putString(IPADDRESS, IPAddress);
        edit.putString(FCM_SENDER_ID, senderId);
        edit.apply();
    }

    public boolean checkLogin() {
        return sp.getBoolean(IS_LOGIN, false);
    }

    public boolean checkRegister() {
        return sp.getBoolean(IS_REGISTER, false);
    }

    public boolean isSetPassword() {
        return sp.getBoolean(IS_PASSWORD, false);
    }

    public String getParentId() {
        return sp.getString(PARENT_ID, "");
    }

    public String getParentName() {
        return sp.getString(PARENT_NAME, "");
    }

    public String getParentImage() {
        return sp.getString(PARENT_IMAGE, "");
    }

    /**
     * get IMEI No
     */
    public String getIMEI() {
        return sp.getString(IMEINO, "");
    }

    /**
     * Add IMEI No
     */
    public void setIMEI(String IMEI) {
        edit.putString(IMEINO, IMEI).apply();
    }

    public String getPasswordId() {
        // Returns "Password" only if the key was never written; after logout it holds an empty
        // string.
        return sp.getString(USER_PASS, "Password");
    }

    /**
     * Clears the login and register flags, user id, password and IMEI; parent details, server
     * details, the FCM token, language and map settings stay stored.
     */
    public void logout() {
        edit.putBoolean(IS_LOGIN, false);
        edit.putBoolean(IS_REGISTER, false);
        edit.putString(USER_ID, "");
        edit.putString(USER_PASS, "");
        edit.putString(IMEINO, "");
        edit.apply();
    }

    public String getFCMToken() {
        // Unlike most string getters here, the default is null, so callers get null until
        // addFCMToken has run.
        return sp.getString(FCM_TOKEN, null);
    }

    /**
     * All eight values go into one apply, so a session is stored as a whole.
     */
    public void createLoginSession(String userId, String password, boolean login, boolean register, String parentId, String parentName, String parentImage, boolean isSetPassword) {

        edit.putBoolean(IS_LOGIN, login);
        edit.putString(USER_ID, userId);
        edit.putString(USER_PASS, password);
        edit.putString(PARENT_ID, parentId);
        edit.putString(PARENT_NAME, parentName);
        edit.putString(PARENT_IMAGE, parentImage);
        edit.putBoolean(IS_REGISTER, register);
        edit.putBoolean(IS_PASSWORD, isSetPassword);
        edit.apply();
    }


    public String getFcmSenderId() {
        return sp.getString(FCM_SENDER_ID, "");
    }

    public void addFCMToken(String token) {
        edit.putString(FCM_TOKEN, token).apply();
    }

    public String getUserTimeZone() {
        // Defaults to the device's current time zone ID, such as "Europe/London", when none has
        // been saved.
        return sp.getString(USER_TIME_ZONE, String.valueOf(TimeZone.getDefault().getID()));
    }

    public void setUserTimeZone(String userTimeZone) {
        edit.putString(USER_TIME_ZONE, userTimeZone).apply();
    }

    public String getAppLanguage() {
        return sp.getString(APP_LANGUAGE, "en"); // default is english
    }

    public void setAppLanguage(String appLanguage) {
        edit.putString(APP_LANGUAGE, appLanguage).apply();
    }

    public boolean isSound() {
        // Sound, vibration and the notification switch all default to on when never set.
        return sp.getBoolean(SOUND, true);
    }

    public void setSound(Boolean sound) {
        edit.putBoolean(SOUND, sound).apply();
    }

    public boolean isVibrate() {
        return sp.getBoolean(VIBRATE, true);
    }

    public void setVibrate(Boolean vibrate) {
        edit.putBoolean(VIBRATE, vibrate).apply();
    }

    public void notificationSwitchState(Boolean state) {
        edit.putBoolean(NOTIFICATION_SWITCH_STATE, state).apply();
    }

    public boolean getSwitchState() {
        return sp.getBoolean(NOTIFICATION_SWITCH_STATE, true);
    }

    /**
     * Returns the live map, so changes made by callers alter the shared state directly.
     */
    public HashMap<String, String> getChildrenPoints() {
        return childrenPoints;
    }

    public void setChildrenPoints(String key, String point) {
        childrenPoints.put(key, point);
    }

    public HashMap<String, String> getChildrenReminders() {
        return childrenReminders;
    }

    public void setChildrenReminders(String key, String reminder) {
        childrenReminders.put(key, reminder);
    }

    public HashMap<String, Map<Integer, String>> getChildrenTrips() {
        return childrenTrips;
    }

    /**
     * A second call with the same key replaces the earlier trip map stored for that key.
     */
    public void setChildrenTrips(String key, Map<Integer, String> tripAlerts) {
        childrenTrips.put(key, tripAlerts);
    }

    public boolean getIsDone() {
        return sp.getBoolean(IS_DONE, false);
    }

    public void setIsDone(boolean isDone) {
        edit.putBoolean(IS_DONE, isDone).apply();
    }

    public boolean getIsFromLiveTracking() {
        return sp.getBoolean(IS_FROM_LIVE_TRACKING, false);
    }

    public void setIsFromLiveTracking(boolean isFromLiveTracking) {
        edit.putBoolean(IS_FROM_LIVE_TRACKING, isFromLiveTracking).apply();
    }


    public String getImageCreateDateTime() {
        return sp.getString(IMAGE_DATE_TIME, "");
    }

    public void setImageCreateDateTime(String dateTime) {
        edit.putString(IMAGE_DATE_TIME, dateTime).apply();
    }


    /****** MAPS ******/

    public boolean isTrafficLayer() {
        return sp.getBoolean(IS_TRAFFIC_LAYER, false);
    }

    public void setIsTrafficLayer(boolean isTrafficLayer) {
        edit.putBoolean(IS_TRAFFIC_LAYER, isTrafficLayer).apply();
    }

    public int getMapType() {
        // Defaults to 0 when no map type has been saved.
        return sp.getInt(MAP_TYPE, 0);
    }

    public void setMapType(int mapType) {
        edit.putInt(MAP_TYPE, mapType).apply();
    }

    public String getMapProviderData() {
        // Provider data is kept as an opaque string, and an empty string means none has been
        // saved.
        return sp.getString(MAP_PROVIDER_DATA, "");
    }

    public void setMapProviderData(String data) {
        edit.putString(MAP_PROVIDER_DATA, data).apply();
    }

    public String getSelectedMapProviderData() {
        return sp.getString(SELECTED_MAP_PROVIDER_DATA, "");
    }

    public void setSelectedMapProviderData(String data) {
        edit.putString(SELECTED_MAP_PROVIDER_DATA, data).apply();
    }
}
