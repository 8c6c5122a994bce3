/*
 * Gathers the app's shared string keys and codes: extra and argument keys, language codes, video
 * and snapshot type strings, trip labels, integer player codes and a camera type enum. All members
 * are compile-time constants except OPEN_FROM_DASHBOARD and the enum's cameraType.
 */
package welratec.extra

object Constants {
    /**
     * The only mutable top-level member; it is process-wide state that any reader sees, and it
     * starts false on each process start.
     */
    var OPEN_FROM_DASHBOARD = false
    const val GOOGLE_MAP_TYPE = 1
    const val ANDROID = "android"
    const val HLS_SUFFIX = ".m3u8"
    const val RTMP_PREFIX = "rtmp://"
    /**
     * Each key's value is the literal text used as the key, so sender and reader must use this
     * constant and not a differently spelled string.
     */
    const val CHANNEL_NUMBER = "channelNumber"
    const val CHANNEL_NAME = "channelName"
    const val CHANNEL_URL = "channelUrl"
    const val LIVE_VIDEO_LIST = "liveVideoList"
    const val OPEN_FROM_NOTIFICATION_BAR = "openFromNotificationBar"
    const val NOTIFICATION_DATA = "notificationData"
    const val IMEI_NO = "imeiNo"
    const val IS_FROM_LIVE = "isFromLive"
    const val CHANNEL_STATUS_URL = "channelStatusUrl"
    const val CHANNEL_RECEIVER_URL = "channelReceiverUrl"
    const val VIDEO_DATA = "videoData"
    const val TRIP_ID = "tripId"
    const val ZERO = "0"
    const val ENGLISH_CODE = "en"
    const val ARABIC_CODE = "ar"
    const val SPANISH_CODE = "es"
    const val FRENCH_CODE = "fr"
    /**
     * Hebrew uses "iw", the older ISO code that Java's Locale has traditionally reported.
     */
    const val HEBREW_CODE = "iw"
    const val GERMAN_CODE = "de"
    const val HUNGARIAN_CODE = "hu"
    const val GUJARATI_CODE = "gu"
    const val CHINESE_CODE = "zh"
    const val PORTUGUESE_CODE = "pt"
    const val SERBIAN_CODE = "sr"
    const val HINDI_CODE = "hi"
    const val JAPANESE_CODE = "ja"
    const val KOREAN_CODE = "ko"
    const val ITALIAN_CODE = "it"
    const val RUSSIAN_CODE = "ru"
    const val PERSIAN_CODE = "fa"
    const val MALAY_CODE = "ms"
    const val BURMESE_CODE = "my"
    const val ALBANIAN_CODE = "sq"
    const val VIETNAMESE_CODE = "vi"
    /**
     * Filipino is the one three-letter code in this group.
     */
    const val FILIPINO_CODE = "fil"
    const val TURKISH_CODE = "tr"
    const val NEPALI_CODE = "ne"
    const val SINHALA_CODE = "si"
    const val THAI_CODE = "th"
    const val MONGOLIAN_CODE = "mn"
    const val LIVE_VIDEO_TYPE = "live"
    const val DASH_CAM_LIVE_VIDEO_TYPE = "dashcamp_live_toggle"
    const val DASH_CAM_SNAP_SHOT_TYPE = "snapshot"
    const val MDVR_SNAP_SHOT_TYPE = "snapshot_list"
    const val LIVE_RECORDING_VIDEO_TYPE = "live_recording"
    const val CHANNEL_CAMERA_TYPE = "channelCameraType"
    /**
     * Capitalized values, so a case-sensitive comparison against "pickup" or "drop" will not
     * match.
     */
    const val PICKUP_TRIP = "Pickup"
    const val DROP_TRIP = "Drop"
    /**
     * Held as a string, not a number.
     */
    const val PROJECT_ID = "40"
    const val STUDENT_ID = "studentId"
    const val VEHICLE_ID = "vehicleId"
    const val CURRENTCALENDAR = "currentCalendar"
    const val STUDENT_NAME = "studentName"
    const val PlayerEnd = 1004
    const val PlayerBuffering = 1101
    const val PlayerReady = 1102
    const val PlayerEOF = 1103

    /**
     * Each camera type carries its lowercase name. The property is a var, so reassigning it
     * changes the value for every user of that constant.
     */
    enum class CameraType(var cameraType: String) {
        PERSONAL("personal"),
        VEHICLE("vehicle"),
        DASHCAM("dashcam"),
        MDVR("mdvr")
    }
}
