/*
 * Application class that sets the process-wide state at startup. It keeps a static reference to
 * itself and replaces the four default typeface families with one asset font. It also starts
 * Firebase with options built in code and wraps the base context through LocaleHelper. The
 * companion holds the instance and the map provider that Utility.setMapProvider writes.
 */
package welratec.extra

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.util.TimeZone
import welratec.base.MapProvider
import welratec.global.SessionHelper

class VTSApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first so getInstance and setUserTimeZone work for code run later in startup.
        instance = this
        FontsOverride().setDefaultFont(
                this,
                "DEFAULT",
                "fonts/josefinsans_regular.ttf"
        )
        FontsOverride().setDefaultFont(
                this,
                "MONOSPACE",
                "fonts/josefinsans_regular.ttf"
        )
        FontsOverride().setDefaultFont(
                this,
                "SERIF",
                "fonts/josefinsans_regular.ttf"
        )
        FontsOverride().setDefaultFont(
                this,
                "SANS_SERIF",
                "fonts/josefinsans_regular.ttf"
        )
        val options = FirebaseOptions.Builder()
                .setApplicationId("0")
                .build()

        // Options carry only an application ID, so Firebase is initialized from these values and
        // not from any values file.
        FirebaseApp.initializeApp(this, options)
    }

    /**
     * Changes the JVM default time zone for the whole process. An unknown stored ID gives GMT, as
     * TimeZone.getTimeZone does for unrecognized IDs.
     */
    fun setUserTimeZone() {
        val sessionHelper = SessionHelper.getInstance(instance)
        TimeZone.setDefault(TimeZone.getTimeZone(sessionHelper.userTimeZone))
    }

    override fun attachBaseContext(base: Context) {
        // Every context derived from the application goes through LocaleHelper's wrapped context.
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    companion object {
        /**
         * Null until onCreate runs.
         */
        private var instance: VTSApplication? = null

        @Synchronized
        fun getInstance(): VTSApplication? {
            return instance
        }

        /**
         * Default MAP Provider as per map filter
         */
        var mapProvider = MapProvider.MAP_PROVIDER_OSM

    }
}
