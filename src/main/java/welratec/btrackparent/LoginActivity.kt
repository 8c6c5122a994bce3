/*
 * Runs the parent login screen: it takes a mobile number, checks it locally, posts it to the
 * server with the device identifier, and on success saves a login session and moves on to the OTP
 * screen. A click on the login button runs loginValidation, then sendLoginTaskToServer, then
 * doLogin, whose Retrofit callback handles the reply. The trimmed number sits in sMobileNo between
 * validation and the request. sUserLanguageCode is filled from the reply and read both when the
 * locale is applied and when an error message is chosen. A separate dialog resets the server and
 * sends the user back to activation.
 */
package welratec.btrackparent

import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import welratec.extra.LocaleHelper
import welratec.extra.Utility
import welratec.remote.ApiResult
import welratec.remote.MyRetrofit
import welratec.widget.BaseActivity

class LoginActivity : BaseActivity() {
    /**
     * Trimmed number captured by loginValidation; doLogin sends it and the success path stores it
     * in the session, so it must be set before doLogin runs.
     */
    private var sMobileNo = ""
    private lateinit var edMobileNumber: AppCompatEditText
    private lateinit var fabLogin: FloatingActionButton
    private lateinit var tvServer: AppCompatTextView
    private lateinit var tvChangeServer: AppCompatTextView
    private var mobileNo = ""
    /**
     * Starts as "en" and is overwritten whenever a reply carries lngCode, so a value from an
     * earlier attempt stays until the next reply replaces it.
     */
    private var sUserLanguageCode = "en"

    companion object {
        /**
         * Request code that onRequestPermissionsResult compares against before retrying the login.
         */
        private const val REQUEST_IMEI_LOCATION = 1
        private const val TIME_INTERVAL = 3000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        tvChangeServer = findViewById(R.id.tvChangeServer)
        tvServer = findViewById(R.id.tvServer)
        edMobileNumber = findViewById(R.id.edMobileNumber)
        fabLogin = findViewById(R.id.fabLogin)
        mobileNo = getHelper().userId
        // For these two application IDs both server labels are hidden; INVISIBLE still keeps their
        // space in the layout, and the hidden change-server link can then no longer be tapped.
        if (Utility.isParentApp(BuildConfig.APPLICATION_ID) || Utility.isSecureBusParentApp(BuildConfig.APPLICATION_ID)) {
            tvChangeServer.visibility = View.INVISIBLE
            tvServer.visibility = View.INVISIBLE
        }
        edMobileNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Reads the field itself rather than s: trimmed empty text gets the regular face and
            // anything else gets bold, so typing "9" turns bold and clearing the field turns it
            // back. The font is loaded from assets on every change.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val valueEm = edMobileNumber.getText().toString().trim { it <= ' ' }
                if (valueEm.equals("", ignoreCase = true)) {
                    edMobileNumber.setTypeface(
                        Typeface.createFromAsset(
                            assets,
                            "fonts/josefinsans_regular.ttf"
                        )
                    )
                } else {
                    edMobileNumber.setTypeface(
                        Typeface.createFromAsset(
                            assets,
                            "fonts/josefinsans_regular.ttf"
                        ), Typeface.BOLD
                    )
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // Fills the connected_to format string with the server name stored in the helper.
        tvServer.text = String.format(getString(R.string.connected_to), getHelper().serverName)
        tvChangeServer.setOnClickListener {
            showChangeSchoolDialog()
        }
        fabLogin.setOnClickListener {
            Utility.hideKeyboard(this, edMobileNumber)
            loginValidation()
        }
    }

    /**
     * Trimming drops every char up to ' ', which covers spaces and control characters. Only
     * emptiness and length are checked, not digits: "  12345 " becomes "12345", which has length 5
     * and gets the invalid-number toast, while "123456" goes on to the server step.
     */
    private fun loginValidation() {
        sMobileNo = edMobileNumber.text.toString().trim { it <= ' ' }
        if (sMobileNo.equals("", ignoreCase = true)) {
            makeToast(getString(R.string.enter_mobile_no))
        } else if (sMobileNo.length < 6) {
            makeToast(getString(R.string.enter_valid_mobile_no))
        } else {
            sendLoginTaskToServer()
        }
    }

    /**
     * Connectivity is checked first, so an offline user sees the settings dialog even when no base
     * URL is set; online with a null or empty base URL only a support toast is shown.
     */
    private fun sendLoginTaskToServer() {
        if (isInternetAvailable()) {
            if (getHelper().baseUrl == null || getHelper().baseUrl == "") {
                makeToast(getString(R.string.please_contact_support_team))
            } else {
                doLogin()
            }
        } else {
            openSettingDialog()
        }
    }


    private fun setUserMobileLanguage() {
        try {
            // The language comes from the server, so check whether the device supports it
            val separated = sUserLanguageCode.split("-".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            // Keeps only the part before the first hyphen, so "he-IL" becomes "he" and "en-US"
            // becomes "en".
            if (separated.size > 1) sUserLanguageCode = separated[0]
            // Java's Locale uses the older code "iw" for Hebrew, so "he" is mapped to it before
            // the locale is set.
            if (sUserLanguageCode == "he") sUserLanguageCode = "iw"
            if (sUserLanguageCode == "en") {
                LocaleHelper.setLocale(this, sUserLanguageCode)
                getHelper().setAppLanguage(sUserLanguageCode)
            } else {
                // A language the device cannot show falls back to "en" with a toast; both branches
                // then apply the locale and save it as the app language.
                if (!Utility.isLanguageAvailableInMobile(sUserLanguageCode)) {
                    sUserLanguageCode = "en"
                    makeToast(getString(R.string.selected_language_is_not_support_by_your_mobile))
                }
                LocaleHelper.setLocale(this, sUserLanguageCode)
                getHelper().setAppLanguage(sUserLanguageCode)
            }
        } catch (ex: Exception) {
            // Any exception here is only logged, and the locale and saved language stay as they
            // were.
            ex.printStackTrace()
        }
    }

    /**
     * To be used if want to change school from dialog.
     */
    private fun showChangeSchoolDialog() {
        val dialog = Dialog(this, R.style.DialogStyle)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.change_school_dialog, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window: Window? = dialog.getWindow()
        // The transparent window background lets the dialog layout's own background show instead
        // of the default frame.
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(dialogView)
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvDialogTitle)
        val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tvDialogMessage)
        val btnDialogNo = dialogView.findViewById<Button>(R.id.btnDialogNo)
        val btnDialogYes = dialogView.findViewById<Button>(R.id.btnDialogYes)
        tvDialogTitle.text = resources.getString(R.string.change_school)
        val serverName: CharSequence = getHelper().serverName
        val boldServerName = SpannableString(serverName)
        boldServerName.setSpan(StyleSpan(Typeface.BOLD), 0, boldServerName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvDialogMessage.text =
            String.format(getString(R.string.are_you_sure_change_school), boldServerName)
        btnDialogNo.setOnClickListener { dialog.dismiss() }
        // Only when online does it reset Retrofit to the default URL, clear the activation flag,
        // open ActivationActivity and finish this screen; offline it opens the settings dialog.
        // The dialog is dismissed in both cases.
        btnDialogYes.setOnClickListener {
            if (isInternetAvailable()) {
                MyRetrofit.setDefaultUrl(this)
                getHelper().addActivation(false)
                openNewActivity(ActivationActivity::class.java)
                finish()
            } else {
                openSettingDialog()
            }
            dialog.dismiss()
        }
        // Not cancelable, so back or an outside tap cannot close it; only the two buttons can.
        dialog.setCancelable(false)
        dialog.show()
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Retries the login only when the first result for this request code is granted; a denial
        // or an empty result does nothing.
        if (requestCode == REQUEST_IMEI_LOCATION && grantResults.isNotEmpty() && grantResults.get(0) == PackageManager.PERMISSION_GRANTED)
            sendLoginTaskToServer()
    }

    private fun doLogin() {
        showLoading()
        // Called before the helper's IMEI is read for the request; its return value is not used.
        Utility.getUUIDOrIMEINo(this@LoginActivity)
        // Sends the action name, the number and the identifier, and enqueue runs the call
        // asynchronously with the callbacks delivered on the main thread.
        getRemote().doLogin(
            "schoolParentRegister",
            sMobileNo,
            getHelper().getIMEI()
        ).enqueue(object : Callback<ApiResult> {
            override fun onResponse(
                call: Call<ApiResult>,
                response: Response<ApiResult>
            ) {
                try {
                    // The loader is hidden first so it clears on every path below, including the
                    // exception paths.
                    hideLoading()
                    val result = response.body()
                    // Retrofit gives a null body for non-2xx replies, and those end in the
                    // server-error toast.
                    if (result != null) {
                        when (result.result) {
                            "SUCCESS" -> try {
                                // The language is applied before the session is saved and the OTP
                                // screen opens, so that screen starts with the new locale.
                                if (result.lngCode != null) {
                                    sUserLanguageCode = result.lngCode
                                    setUserMobileLanguage()
                                }
                                if (result.data != null) {
                                    // All four keys must be present, otherwise the enter-number
                                    // toast is shown; if data itself is null, no toast appears and
                                    // the user stays on this screen.
                                    if (result.data.has("PASSWORD") && result.data
                                            .has("PARENT_ID") && result.data
                                            .has("PARENT_NAME") && result.data
                                            .has("PARENT_IMAGE")
                                    ) {
                                        val password = result.data.get("PASSWORD").asString
                                        val parentId = result.data.get("PARENT_ID").asString
                                        val parentName = result.data.get("PARENT_NAME").asString
                                        val imageURL : String = result.data.get("PARENT_IMAGE").asString

                                        // Optional flag that defaults to false when the key is
                                        // absent.
                                        val isDisplayVerification: Boolean = if(result.data.has("display_verification")){
                                            result.data.get("display_verification").asBoolean
                                        }else{
                                            false
                                        }
                                        getHelper().createLoginSession(
                                            sMobileNo,
                                            password,
                                            false,
                                            true,
                                            parentId,
                                            parentName,
                                            imageURL,
                                            isDisplayVerification
                                        )
                                        openNewActivity(OtpActivity::class.java)
                                        // Finishing removes the login screen, so back from the OTP
                                        // screen does not return here.
                                        finish()
                                    } else {
                                        makeToast(getString(R.string.enter_mobile_no))
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                makeToast(getString(R.string.oops_something_wrong))
                            }
                            else -> try {
                                // Any result other than the exact string "SUCCESS" lands here. A
                                // null or empty message falls back to the server-error text. For a
                                // non-"en" code the device supports, lngMessage is used when
                                // present: lngCode "ar" with an lngMessage on a device that
                                // supports Arabic shows that text, and on a device without it
                                // shows message.
                                var messageDynamic: String? = result.message
                                if (messageDynamic == null || messageDynamic.equals(
                                        "",
                                        true
                                    )
                                ) messageDynamic = getString(R.string.oops_something_wrong_server)
                                if (result.lngCode != null) sUserLanguageCode = result.lngCode
                                if (sUserLanguageCode != "en") {
                                    if (Utility.isLanguageAvailableInMobile(sUserLanguageCode)) {
                                        //non english language
                                        var sMessageUserLang = messageDynamic
                                        if (result.lngMessage != null) sMessageUserLang =
                                            result.lngMessage
                                        makeLongToast(sMessageUserLang)
                                    } else {
                                        makeLongToast(messageDynamic)
                                    }
                                } else {
                                    //English Language
                                    makeLongToast(messageDynamic)
                                }
                            } catch (ex: Exception) {
                                // Failures while picking a message are only logged, so no toast
                                // appears in that case.
                                ex.printStackTrace()
                            }
                        }
                    } else {
                        makeToast(getString(R.string.oops_something_wrong_server))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    makeToast(getString(R.string.oops_something_wrong))
                }
            }

            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                hideLoading()
                // The timeout test must come first because SocketTimeoutException is a subclass of
                // IOException and would otherwise be reported as a network error.
                if (t is SocketTimeoutException) {
                    onTimeout()
                } else if (t is IOException) {
                    onNetworkError()
                } else {
                    // Any other failure shows the throwable's message, or the generic error text
                    // when that message is null.
                    onUnknownError(t.message ?: getString(R.string.oops_something_wrong))
                }
            }
        })
    }

}
