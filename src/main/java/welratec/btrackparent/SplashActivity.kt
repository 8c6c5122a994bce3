/*
 * Decides where the app starts. On each resume it checks connectivity and asks Play Core for an
 * update: when an IMMEDIATE update is allowed, that flow starts and onActivityResult closes the
 * splash, while no update, a disallowed type or a failed lookup goes on to init(). init() routes
 * by stored login, registration and activation state. A logged-in user is re-authenticated through
 * reLoginRequest(), whose reply sets time zone, language and map provider and then picks
 * ConfigurationActivity or MainActivity. Request errors lead to a retry dialog that resends the
 * login, and offline starts get a dialog that reruns the update check.
 */
package welratec.btrackparent

import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.gson.JsonObject
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.SocketTimeoutException
import org.json.JSONException
import org.json.JSONObject
import welratec.extra.Constants
import welratec.extra.LocaleHelper
import welratec.extra.Utility
import welratec.remote.ApiResponse
import welratec.remote.MyRetrofit
import welratec.widget.BaseActivity
import welratec.widget.BaseObserver

class SplashActivity : BaseActivity() {
    companion object {
        /**
         * Request code passed to startUpdateFlowForResult and matched in onActivityResult to
         * recognise the update flow's outcome.
         */
        private const val REQUEST_CODE_UPDATE_APP = 1001
    }

    /**
     * Replaced on every checkForUpdate() call.
     */
    private var updateManager: AppUpdateManager? = null
    /**
     * Language code from the server reply, "en" until a reply sets it. A non-English code decides
     * whether the localized message is used and, when the phone lacks that language, suppresses
     * the toast altogether.
     */
    private var sUserLanguageCode = "en"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the system settings opened by the offline dialog
        // checks connectivity and updates again.
        checkForUpdate()
    }

    fun checkForUpdate() {
        // Offline starts skip the update lookup and show the non-cancelable retry dialog instead.
        if (isInternetAvailable()) {
            updateManager = AppUpdateManagerFactory.create(this@SplashActivity)
            val appUpdateInfoTask = updateManager!!.appUpdateInfo
            // Checks that the platform will allow the specified type of update.
            appUpdateInfoTask.addOnSuccessListener { info ->
                if (info!!.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ||
                    info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                ) {
                    // Only an IMMEDIATE update is started. When an update exists but IMMEDIATE is
                    // not allowed, routing goes on with init().
                    if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        try {
                            // Hands control to the full-screen update. Its outcome arrives in
                            // onActivityResult under REQUEST_CODE_UPDATE_APP.
                            updateManager!!.startUpdateFlowForResult(
                                info,
                                AppUpdateType.IMMEDIATE,
                                this@SplashActivity,
                                REQUEST_CODE_UPDATE_APP
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            e.printStackTrace()
                        }
                    } else {
                        init()
                    }
                } else {
                    init()
                }
            }
            // A failed update lookup does not stop startup: routing goes on as if no update
            // existed.
            appUpdateInfoTask.addOnFailureListener { init() }
        } else {
            showRetryDialog()
        }
    }

    private fun init() {
        // Logged-in users are re-authenticated. All other users go to OTP, login or activation,
        // depending on the stored registration and activation flags, checked in that order.
        if (helper.checkLogin()) {
            if (isInternetAvailable()) {
                // Without a stored base URL, only a toast is shown and no screen is started, so
                // the splash stays visible.
                if (helper.getBaseUrl() == null || helper.getBaseUrl() == "") {
                    makeToast(resources.getString(R.string.please_contact_support_team))
                    return
                }
                showLoading()
                reLoginRequest()
            } else {
                // Logged in but offline: the activity finishes after the toast instead of opening
                // a screen.
                makeToast(getString(R.string.turned_on_internet))
                finish()
            }
        } else {
            if (helper.checkRegister()) {
                openNewActivity(OtpActivity::class.java)
                finish()
            } else if (helper.isActivated()) {
                openNewActivity(LoginActivity::class.java)
                finish()
            } else {
                // The default URL is set on MyRetrofit only on this path, before
                // ActivationActivity opens.
                MyRetrofit.setDefaultUrl(this)
                openNewActivity(ActivationActivity::class.java)
                finish()
            }
        }
    }

    private fun showRetryDialog() {
        val builder = AlertDialog.Builder(this, R.style.RetryDialog)
        builder.setTitle(getString(R.string.network_connection))
        builder.setMessage(getString(R.string.internet_connection_not_availableno))
        // Non-cancelable, so the user has to pick Settings or Retry to leave it.
        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.settings)) { dialog, which ->
            val intent = Intent(Settings.ACTION_SETTINGS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            dialog.dismiss()
        }
        builder.setNegativeButton(
            getString(
                R.string.retry
            )
        ) { dialog, which ->
            showProgressDialog(true)
            // Retry shows a progress dialog for 2000 ms before rerunning checkForUpdate(), which
            // shows this dialog again if the device is still offline.
            Handler().postDelayed({
                showProgressDialog(false)
                checkForUpdate()
            }, 2000)
            dialog.dismiss()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun reLoginRequest() {
        try {
            // Sends the stored parent, user, IMEI and password identifiers together with the
            // project ID and app version. The call runs on the io scheduler, and the reply is
            // handled on the main thread.
            remote.sendVerification(
                "doSchoolParentLogin",
                helper.getParentId(),
                helper.getUserId(),
                helper.getIMEI(),
                helper.getPasswordId(),
                null,
                null,
                null,
                null,
                null,
                Constants.PROJECT_ID,
                BuildConfig.VERSION_NAME,
                false
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<ApiResponse<JsonObject>>(this) {
                    override fun onNext(apiResponse: ApiResponse<JsonObject>) {
                        super.onNext(apiResponse)
                        hideLoading()
                        try {
                            // SUCCESS and FAIL both return, so only some other result value
                            // reaches the message-and-exit block after this try.
                            when (apiResponse.result) {
                                "SUCCESS" -> {
                                    // Gson returns null for a missing key, so a reply without
                                    // USERTIMEZONE throws here and ends in the outer catch with a
                                    // generic toast.
                                    helper.setUserTimeZone(apiResponse.data.get("USERTIMEZONE").asString)
                                    if (apiResponse.data.get("LNGCODE") != null) {
                                        sUserLanguageCode =
                                            apiResponse.data.get("LNGCODE").asString
                                        setUserMobileLanguage()
                                    }
                                    // A missing STATUS becomes an empty string, which routes the
                                    // same as any value other than "true".
                                    val status =
                                        if (apiResponse.data.get("STATUS") != null) {
                                            apiResponse.data.get("STATUS").asString
                                        } else {
                                            ""
                                        }
                                    Utility.setMapProvider(apiResponse.data, helper)
                                    // STATUS "true" in any case (for example "TRUE") or a stored
                                    // done flag opens ConfigurationActivity; otherwise
                                    // MainActivity opens. The splash finishes in every case.
                                    if (status.equals("true", ignoreCase = true)) {
                                        openNewActivity(ConfigurationActivity::class.java)
                                        finish()
                                    } else if (helper.getIsDone()) {
                                        openNewActivity(ConfigurationActivity::class.java)
                                        finish()
                                    } else {
                                        openNewActivity(MainActivity::class.java)
                                        finish()
                                    }
                                    return
                                }
                                "FAIL" -> {
                                    //Logout
                                    try {
                                        var message = apiResponse.message
                                        // A null or empty server message falls back to the generic
                                        // server-error text.
                                        if (message == "" || message == null) {
                                            message =
                                                resources.getString(R.string.oops_something_wrong_server)
                                        }
                                        if (apiResponse.lngCode != null) {
                                            sUserLanguageCode = apiResponse.lngCode
                                        }
                                        // For a non-English code the phone supports, lngMessage
                                        // replaces the message when present. For an unsupported
                                        // code no toast is shown, but the logout below still
                                        // happens.
                                        if (sUserLanguageCode != "en") {
                                            if (Utility.isLanguageAvailableInMobile(
                                                    sUserLanguageCode
                                                )
                                            ) {
                                                if (apiResponse.lngMessage != null) {
                                                    message = apiResponse.lngMessage
                                                }
                                                makeLongToast(message)
                                            }
                                        } else {
                                            makeLongToast(message)
                                        }

                                        // Clears the stored session through helper.logout() and
                                        // opens LoginActivity. The splash itself is not finished
                                        // on this path.
                                        this@SplashActivity.helper.logout()
                                        openNewActivity(LoginActivity::class.java)
                                        return
                                    } catch (ex: java.lang.Exception) {
                                        ex.printStackTrace()
                                        return
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception while reading the reply, such as a missing field, ends
                            // here with a generic toast and no navigation.
                            e.printStackTrace()
                            makeToast(getString(R.string.oops_something_wrong))
                            return
                        }
                        try {
                            // Reached only for a result other than SUCCESS or FAIL. It shows the
                            // server's message under the same language rules as FAIL, then ends
                            // the process.
                            var message = apiResponse.message
                            if (message.equals("", ignoreCase = true)) {
                                message = resources.getString(R.string.oops_something_wrong_server)
                            }
                            if (apiResponse.lngCode != null) {
                                sUserLanguageCode = apiResponse.lngCode
                            }
                            if (sUserLanguageCode != "en") {
                                if (Utility.isLanguageAvailableInMobile(
                                        sUserLanguageCode
                                    )
                                ) {
                                    makeLongToast(if (apiResponse.lngMessage != null) apiResponse.lngMessage else message)
                                }
                            } else {
                                makeLongToast(message)
                            }
                            // Terminates the whole process with status 0 rather than finishing
                            // only this activity.
                            System.exit(0)
                        } catch (ex: java.lang.Exception) {
                            ex.printStackTrace()
                        }
                    }

                    override fun onError(e: Throwable) {
                        // Request errors go to a dialog offering Retry or Cancel, which also hides
                        // the loader.
                        openRetryDialog(e)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        // Hides the loading view once the stream completes, in addition to the
                        // hide in onNext.
                        hideLoading()
                    }
                })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun openRetryDialog(e: Throwable) {
        hideLoading()
        var errorMsg = ""
        // For HTTP errors, the dialog text is the "message" field of the JSON error body. The text
        // stays empty if the body cannot be read or parsed.
        if (e is HttpException) {
            val responseBody = (e).response()?.errorBody()
            try {
                val jsonObject = JSONObject(responseBody!!.string())
                errorMsg = jsonObject.getString("message")
            } catch (e1: JSONException) {
                e1.printStackTrace()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
        } else if (e is SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so it has to be tested before the general
            // IOException branch to get its own text.
            errorMsg = "Server timeout!"
        } else if (e is IOException) {
            errorMsg = "Failed to connect server!"
        } else {
            errorMsg = e.message!!
        }
        val builder = AlertDialog.Builder(this, R.style.MyDialogStyle)
        builder.setTitle(getString(R.string.app_name))
        builder.setMessage(errorMsg)
        // Retry shows the loader again and resends the same login request; Cancel closes the
        // splash.
        builder.setPositiveButton("Retry") { dialog, which ->
            showLoading()
            reLoginRequest()
        }
        builder.setNegativeButton("Cancel") { dialog, which ->
            finish()
        }
        val alertDialog = builder.create()
        // Sizes the dialog window to its content before it is shown.
        alertDialog.window!!.setLayout(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        alertDialog.show()
    }

    private fun setUserMobileLanguage() {
        try {
            // Keeps only the part before the first hyphen: "pt-BR" splits into [pt, BR] and
            // becomes "pt", while a code without a hyphen is kept unchanged.
            val languageParts =
                sUserLanguageCode.split("-".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            if (languageParts.size > 1) {
                sUserLanguageCode = languageParts[0]
            }

            // Replace he for iw
            if (sUserLanguageCode == "he") {
                sUserLanguageCode = "iw"
            }
            // English is applied directly. Any other code is applied only if the phone supports
            // it; otherwise the app falls back to English and tells the user.
            if (sUserLanguageCode == "en") {
                LocaleHelper.setLocale(this, sUserLanguageCode)
                helper.setAppLanguage(sUserLanguageCode)
            } else {
                var languageName = "en"
                if (Utility.isLanguageAvailableInMobile(sUserLanguageCode)) {
                    languageName = sUserLanguageCode
                } else {
                    sUserLanguageCode = "en"
                    makeToast(getString(R.string.selected_language_is_not_support_by_your_mobile))
                }
                LocaleHelper.setLocale(this, languageName)
                helper.setAppLanguage(languageName)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any outcome of the update flow closes the splash, whether the update was accepted, cancelled
     * or failed. Only a failure adds a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_UPDATE_APP) {
            if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                makeToast(getString(R.string.oops_something_wrong_server))
            }
            finish()
        }
    }
}
