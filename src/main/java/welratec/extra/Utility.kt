/*
 * Static helpers used across the app for toasts, permission and Play Services checks, keyboard
 * hiding, letter placeholders, status bar color, live stream playback, JSON building and device
 * identifiers. The map provider path reads a server JSON object, stores its map list and the
 * chosen provider through SessionHelper, and writes the result into the shared
 * VTSApplication.mapProvider field that the rest of the app reads. The device ID helper also saves
 * what it returns into the session.
 */
package welratec.extra

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import cn.nodemedia.NodePlayer
import cn.nodemedia.NodePlayerView
import com.amulyakhare.textdrawable.TextDrawable
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.Arrays
import java.util.Locale
import welratec.base.MapProvider
import welratec.global.SessionHelper
import welratec.model.MapTypeItem

class Utility {
    companion object {
        fun makeToast(mContext: Context, message: String) {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
        }

        /**
         * Substring match on the bracketed text of all installed locales, so "en" matches because
         * "en_US" appears somewhere in that text.
         */
        fun isLanguageAvailableInMobile(lngCode: String): Boolean {
            val availableLocale =
                Arrays.toString(Locale.getAvailableLocales())
            return availableLocale.contains(lngCode)
        }

        /**
         * Matches any package name that contains the fragment, while the check below needs an
         * exact package name.
         */
        fun isParentApp(packageName: String): Boolean {
            return packageName.contains("parentapp")
        }

        fun isSecureBusParentApp(packageName: String): Boolean {
            return packageName == "com.securebus.securebusparent"
        }

        /**
         * Returns false on the first permission not granted and true for an empty array.
         */
        fun hasPermission(mContext: Context, permissions: Array<String>): Boolean {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(
                        mContext,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
            return true
        }

        /**
         * Any failure, such as a failed cast of the service, is printed and swallowed, so callers
         * never see an exception.
         */
        fun hideKeyboard(mContext: Context, view: View) {
            try {
                val imm = mContext.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Square rounded placeholder in one fixed color; the overload below draws a circle in a
         * color resource resolved through the context.
         */
        fun getPlaceHolderText(character: String): TextDrawable {
            return TextDrawable.builder()
                .beginConfig()
                .width(100)
                .height(100)
                .bold()
                .useFont(Typeface.MONOSPACE)
                .toUpperCase()
                .endConfig()
                .buildRoundRect(character, Color.parseColor("#0070c0"), 5)
        }

        fun getPlaceHolderText(character: String, context: Context, colorId: Int): TextDrawable {
            return TextDrawable.builder()
                .beginConfig()
                .width(100)
                .height(100)
                .bold()
                .useFont(Typeface.MONOSPACE)
                .toUpperCase()
                .endConfig()
                .buildRound(character, ContextCompat.getColor(context, colorId))
        }

        /**
         * Passed as the request code of the Play Services error dialog.
         */
        private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

        /**
         * On failure the context is cast to Activity, so callers must pass an Activity. A
         * resolvable error shows a dialog and leaves the activity open; any other error shows a
         * toast and finishes the activity. Both cases return false.
         */
        fun checkPlayServices(context: Context): Boolean {
            val apiAvailability = GoogleApiAvailability.getInstance()
            val resultCode = apiAvailability.isGooglePlayServicesAvailable(context)
            if (resultCode != ConnectionResult.SUCCESS) {
                if (apiAvailability.isUserResolvableError(resultCode)) {
                    apiAvailability.getErrorDialog(
                        context as Activity, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST
                    )?.show()

                } else {
                    Toast.makeText(
                        context, "This device is not supported.", Toast.LENGTH_SHORT)
                        .show()
                    (context as Activity).finish()
                }
                return false
            }
            return true
        }



        /**
         * On API 21 and 22 the requested color is set and then replaced with black; from API 23
         * the requested color stays. Below API 21 nothing happens.
         */
        fun setStatusBarColor(activity: Activity, color: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = activity.getWindow()

                // finally change the color
                window.setStatusBarColor(ContextCompat.getColor(activity, color))
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                    window.setStatusBarColor(ContextCompat.getColor(activity, android.R.color.black))
                }
            }
        }

        /**
         * enableAudio must not be null or the !! throws. The player is bound to the view, set to
         * fit the aspect ratio, started at once and returned for the caller to control.
         */
        fun loadPlayer(context: Context, nodePlayerView: NodePlayerView, videoUrl: String, enableAudio:Boolean?): NodePlayer {
            val player = NodePlayer(context)
            player.setPlayerView(nodePlayerView)

            nodePlayerView.setUIViewContentMode(NodePlayerView.UIViewContentMode.ScaleAspectFit)

            player.setAudioEnable(enableAudio!!)
            player.setBufferTime(500)
            player.setMaxBufferTime(1000)
            player.setInputUrl(videoUrl)
            player.start()

            return player
        }

        /**
         * An IOException is printed and logged, then swallowed.
         */
        fun deleteFcmToken(){
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId()
            } catch (e: IOException) {
                e.printStackTrace()
                Log.e("e", "e" , e)
            }
        }

        /**
         * Saves the "maps" array as JSON, then keeps the saved provider if its mapId is still in
         * that list, otherwise picks a new one through the private overload. With no "maps" key or
         * empty stored data the provider falls back to OSM. For example, if the saved provider's
         * mapId is absent from a list with entries A and default B, B is stored and applied.
         */
        fun setMapProvider(mapObject: JsonObject, helper: SessionHelper) {
            if (mapObject.has("maps")) {
                helper.setMapProviderData(Gson().toJson(mapObject.getAsJsonArray("maps")))

                if (!helper.getMapProviderData().isNullOrEmpty()) {
                    val mapProviderList: ArrayList<MapTypeItem> = Gson().fromJson(helper.getMapProviderData(), object : TypeToken<ArrayList<MapTypeItem?>?>() {}.getType())
                    // Only the ids are compared, so a saved provider stays valid even when its
                    // other fields changed on the server.
                    val result = mapProviderList.map { it.mapId }
                    if (!helper.getSelectedMapProviderData().isNullOrEmpty()) {
                        val currentProvider: MapTypeItem = Gson().fromJson(helper.getSelectedMapProviderData(), MapTypeItem::class.java)
                        if (result.contains(currentProvider.mapId)) {
                            VTSApplication.mapProvider =
                                if (currentProvider.mapId == Constants.GOOGLE_MAP_TYPE) {
                                    MapProvider.MAP_PROVIDER_GOOGLE
                                } else {
                                    MapProvider.MAP_PROVIDER_OSM
                                }
                        } else {
                            setMapProvider(mapProviderList, helper);
                        }
                    } else {
                        setMapProvider(mapProviderList, helper);
                    }
                } else {
                    VTSApplication.mapProvider = MapProvider.MAP_PROVIDER_OSM
                }
            } else {
                VTSApplication.mapProvider = MapProvider.MAP_PROVIDER_OSM
            }
        }

        /**
         * Picks the first item flagged defaultMap; a single-item list is forced to be the default.
         * Example: [A(false), B(true)] stores B and sets Google only if B's mapId equals
         * GOOGLE_MAP_TYPE. If no item is flagged, nothing is stored and mapProvider keeps its
         * previous value.
         */
        private fun setMapProvider(mapProviderList: ArrayList<MapTypeItem>, helper: SessionHelper) {
            for (mapTypeItem in mapProviderList) {
                if (mapProviderList.size == 1) {
                    mapTypeItem.defaultMap = true
                }
                if (mapTypeItem.defaultMap) {
                    helper.setSelectedMapProviderData(Gson().toJson(mapTypeItem))
                    VTSApplication.mapProvider =
                            if (mapTypeItem.mapId == Constants.GOOGLE_MAP_TYPE) {
                                MapProvider.MAP_PROVIDER_GOOGLE
                            } else {
                                MapProvider.MAP_PROVIDER_OSM
                            }
                    break;
                }
            }
        }

        /**
         * Each value is turned into a string and parsed back to its own type, so Pair("id", 5)
         * becomes the number 5 and Pair("ok", true) a boolean. A JsonArray is added as a nested
         * array, and any other type, such as a String, is added as its toString text.
         */
        fun getJsonProperty(vararg requestParams: Pair<String, Any>): JsonObject {

            val jsonObject = JsonObject()
            for (param in requestParams) {
                var value = param.second.toString()
                when(param.second){
                    is Int -> jsonObject.addProperty(param.first, value.toInt())
                    is Long -> jsonObject.addProperty(param.first, value.toLong())
                    is Float -> jsonObject.addProperty(param.first, value.toFloat())
                    is Double -> jsonObject.addProperty(param.first, value.toDouble())
                    is Boolean -> jsonObject.addProperty(param.first, value.toBoolean())
                    is JsonArray -> jsonObject.add(param.first, param.second as JsonArray)
                    else -> jsonObject.addProperty(param.first, value)
                }
            }

            return jsonObject
        }

        /**
         * From Android Q the value is ANDROID_ID. Below Q it is the telephony device ID, which
         * needs READ_PHONE_STATE. Without it the method returns null before anything is saved.
         */
        fun getUUIDOrIMEINo(context: Context): String? {
            val uuid: String?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uuid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } else {
                val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                val deviceId: String = if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return null
                } else {
                    // A null device ID becomes the text "null", which is then saved like a real
                    // ID.
                    if (manager.deviceId != null) {
                        "" + manager.deviceId
                    } else {
                        "null"
                    }
                }
                uuid = deviceId
            }

            // The value is stored in the session before it is returned.
            SessionHelper(context).setIMEI(uuid)
            return uuid
        }
    }
}
