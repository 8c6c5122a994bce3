package welratec.extra

import android.content.Context
import android.content.res.Configuration
import java.util.Locale
import welratec.global.SessionHelper

/**
 * Applies the app language saved in the session ("en" when none) to a context's resources.
 */
object LocaleHelper {

    /**
     * For attachBaseContext: returns a context whose resources use the saved app language.
     */
    fun onAttach(context: Context): Context {
        return updateResources(context, SessionHelper(context).appLanguage)
    }

    /**
     * Saves language as the app language and applies it to context's resources at once, so text
     * read from them afterwards is in that language.
     */
    fun setLocale(context: Context, language: String?): Context {
        SessionHelper(context).appLanguage = language
        return updateResources(context, language)
    }

    private fun updateResources(context: Context, language: String?): Context {
        val locale = Locale(language ?: "en")
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return context.createConfigurationContext(configuration)
    }
}
