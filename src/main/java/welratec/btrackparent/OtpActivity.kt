/*
 * Runs the second step of a parent's login, where the parent proves who they are either with a
 * password or with a four-digit code typed one digit per box. onCreate picks the mode from
 * helper.isSetPassword(). Filling the last box, or tapping the password button, leads to
 * doLoginFromUserTap, which fetches an FCM token on a background thread and then calls sendOtp to
 * post "doSchoolParentLogin". On success the session is stored and the next screen opens. The
 * resend button calls doLogin ("schoolParentRegister"), which rewrites the session, clears the
 * boxes and restarts the 60-second countdown held in the companion's countDownTimer.
 */
package welratec.btrackparent

import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import welratec.extra.Constants
import welratec.extra.LocaleHelper
import welratec.extra.Utility
import welratec.remote.ApiResponse
import welratec.remote.ApiResult
import welratec.widget.BaseActivity
import welratec.widget.BaseObserver

/**
 * Reads and writes login state through helper and calls the server through remote. Both come from
 * BaseActivity, as do showLoading, hideLoading, makeToast, isInternetAvailable and the onTimeout,
 * onNetworkError and onUnknownError handlers used below.
 */
class OtpActivity : BaseActivity() {
    /**
     * otp1 to otp4 each hold one digit of the code. Their watchers enable and focus the next box
     * once a box has text, and clear and disable the later boxes once it is emptied, so the digits
     * are entered left to right.
     */
    private lateinit var otp1: AppCompatEditText

    private lateinit var otp2: AppCompatEditText

    private lateinit var otp3: AppCompatEditText

    private lateinit var otp4: AppCompatEditText

    private lateinit var tvSchoolOtpDesc: AppCompatTextView

    /**
     * tvTimer shows the mm:ss countdown while the timer runs and a "not received" text after it
     * ends. doLogin and onFinish swap its colour.
     */
    lateinit var tvTimer: AppCompatTextView

    /**
     * btnSendOtp triggers a resend. It is enabled only in onFinish and disabled again in doLogin's
     * success branch.
     */
    lateinit var btnSendOtp: AppCompatButton
    /**
     * sOtp holds the four digits joined together. It is set only in otp4's afterTextChanged and
     * read by sendOtp. In password mode it stays empty and is not sent.
     */
    private var sOtp = ""
    private lateinit var edPassword: TextInputEditText
    private lateinit var fabPassword: FloatingActionButton
    /**
     * otpGroup and passwordGroup are toggled as a pair in onCreate. Exactly one of them is
     * visible, depending on helper.isSetPassword().
     */
    private lateinit var otpGroup: Group
    private lateinit var passwordGroup: Group
    private lateinit var imgBack: AppCompatImageButton

    /**
     * mobileNo is copied from helper.userId in onCreate and sent as the user identifier by both
     * sendOtp and doLogin.
     */
    private var mobileNo = ""
    /**
     * sUserLanguageCode starts as "en" and is replaced by a server language code.
     * setUserMobileLanguage reduces a code such as "pt-BR" to "pt", and the message-choosing
     * branches compare it with "en" to decide which text to show.
     */
    private var sUserLanguageCode = "en"
    /**
     * Binds the views, then sets up one of two input modes. The back and resend listeners are
     * attached in both modes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)


        otp1=findViewById(R.id.otp1)
        otp2=findViewById(R.id.otp2)
        otp3=findViewById(R.id.otp3)
        otp4=findViewById(R.id.otp4)
        tvSchoolOtpDesc=findViewById(R.id.tvSchoolOtpDesc)
        tvTimer=findViewById(R.id.tvTimer)
        btnSendOtp=findViewById(R.id.btnSendOtp)
        edPassword=findViewById(R.id.edPassword)
        fabPassword=findViewById(R.id.fabPassword)
        otpGroup=findViewById(R.id.otpGroup)
        passwordGroup=findViewById(R.id.passwordGroup)
        imgBack=findViewById(R.id.imgBack)

        // mobileNo must be read before any request, because both sendOtp and doLogin send it.
        mobileNo = helper.userId
        // Password mode. The OTP watchers and the countdown are never set up here, so sOtp stays
        // empty and the timer does not run.
        if (helper.isSetPassword()) {
            passwordGroup.visibility = View.VISIBLE
            otpGroup.visibility = View.GONE
            tvSchoolOtpDesc.text = getString(R.string.txt_enter_password)
            // An empty password only shows a toast. A non-empty one goes straight to
            // doLoginFromUserTap, skipping otpValidation.
            fabPassword.setOnClickListener {
                if (edPassword.text!!.isNotEmpty()) {
                    if (isInternetAvailable) {
                        doLoginFromUserTap()
                    } else {
                        openSettingDialog()
                    }
                } else {
                    makeToast(getString(R.string.please_enter_password))
                }
            }
        } else {
            // OTP mode: the countdown starts at once, so the resend button stays disabled for the
            // first 60 seconds.
            passwordGroup.visibility = View.GONE
            otpGroup.visibility = View.VISIBLE
            tvSchoolOtpDesc.text = getString(R.string.txt_enter_otp)
            startTimer(time)
            // The four watchers form a chain. Typing in box n enables and focuses box n+1, and
            // clearing box n cascades the clear to every later box.
            otp1.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // Switches the box between the regular and bold josefinsans typeface, so a filled
                // box reads bold. This runs on every text change, including the setText calls made
                // by other boxes.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (otp1.text.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) {
                        otp1.typeface =
                            Typeface.createFromAsset(assets, "fonts/josefinsans_regular.ttf")
                    } else {
                        otp1.setTypeface(
                            Typeface.createFromAsset(
                                assets,
                                "fonts/josefinsans_regular.ttf"
                            ), Typeface.BOLD
                        )
                    }
                    // Each setText("") below runs that box's own watcher before this method
                    // continues, and those watchers move focus to other boxes. The disable calls
                    // and otp1.requestFocus come last, so the end state is otp1 focused and
                    // enabled with boxes 2 to 4 empty and disabled.
                    if (otp1.text.toString()
                            .trim { it <= ' ' }.length == 0
                    ) { // field cleared: reset and disable the following fields
                        otp2.setText("")
                        otp3.setText("")
                        otp4.setText("")
                        otp3.setEnabled(false)
                        otp4.setEnabled(false)
                        otp2.setEnabled(false)
                        otp1.requestFocus()
                        otp1.setEnabled(true)
                    }
                }

                // Auto-advance: any non-blank character enables otp2 and moves focus to it.
                override fun afterTextChanged(s: Editable) {
                    if (otp1.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                        if (!otp1.text.toString().trim { it <= ' ' }
                                .equals("", ignoreCase = true)) {
                            otp2.isEnabled = true
                            otp2.requestFocus()
                        }
                    }
                }
            })
            // Same pattern as otp1's watcher, one position further along: clearing otp2 empties
            // and disables otp3 and otp4.
            otp2.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (otp2.text.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) {
                        otp2.typeface =
                            Typeface.createFromAsset(assets, "fonts/josefinsans_regular.ttf")
                    } else {
                        otp2.setTypeface(
                            Typeface.createFromAsset(
                                assets,
                                "fonts/josefinsans_regular.ttf"
                            ), Typeface.BOLD
                        )
                    }
                    if (otp2.text.toString()
                            .trim { it <= ' ' }.length == 0
                    ) { // field cleared: reset and disable the following fields
                        otp3.setText("")
                        otp4.setText("")
                        otp3.setEnabled(false)
                        otp4.setEnabled(false)
                        otp2.requestFocus()
                        otp2.setEnabled(true)
                    }
                }

                // When otp2 is emptied, focus moves back to otp1 and the soft keyboard is asked to
                // show again, so the user can keep deleting backwards.
                override fun afterTextChanged(s: Editable) {
                    if (otp2.text.toString()
                            .trim { it <= ' ' }.length > 0
                    ) { //On click of any char it will not be blank
                        otp3.isEnabled = true
                        otp3.requestFocus()
                    } else {
                        if (otp2.text.toString()
                                .trim { it <= ' ' }.equals("", ignoreCase = true)
                        ) {
                            otp1.requestFocus()
                            val imm =
                                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.showSoftInput(otp1, InputMethodManager.SHOW_IMPLICIT)
                        }
                    }
                }
            })
            // Same pattern for otp3: it advances to otp4 and, when emptied, clears otp4 and steps
            // back to otp2.
            otp3.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (otp3.text.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) {
                        otp3.typeface =
                            Typeface.createFromAsset(assets, "fonts/josefinsans_regular.ttf")
                    } else {
                        otp3.setTypeface(
                            Typeface.createFromAsset(
                                assets,
                                "fonts/josefinsans_regular.ttf"
                            ), Typeface.BOLD
                        )
                    }
                    if (otp3.text.toString()
                            .trim { it <= ' ' }.length == 0
                    ) { // field cleared: reset and disable the following field
                        otp4.setText("")
                        otp4.setEnabled(false)
                        otp3.requestFocus()
                        otp3.setEnabled(true)
                    }
                }

                override fun afterTextChanged(s: Editable) {
                    if (otp3.text.toString()
                            .trim { it <= ' ' }.length > 0
                    ) { //On click of any char it will not be blank
                        otp4.isEnabled = true
                        otp4.requestFocus()
                    } else {
                        if (otp3.text.toString()
                                .trim { it <= ' ' }.equals("", ignoreCase = true)
                        ) {
                            otp2.requestFocus()
                        }
                    }
                }
            })
            // otp4 has no later box, so its onTextChanged only switches the typeface. Submission
            // happens in afterTextChanged.
            otp4.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (otp4.text.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) {
                        otp4.typeface =
                            Typeface.createFromAsset(assets, "fonts/josefinsans_regular.ttf")
                    } else {
                        otp4.setTypeface(
                            Typeface.createFromAsset(
                                assets,
                                "fonts/josefinsans_regular.ttf"
                            ), Typeface.BOLD
                        )
                    }
                }

                // The first non-blank character in otp4 submits the code. It fires again each time
                // otp4 changes to a non-empty value.
                override fun afterTextChanged(s: Editable) {
                    if (otp4.text.toString()
                            .trim { it <= ' ' }.length > 0
                    ) { //On click of any char it will not be blank
                        // Joins the four trimmed boxes: "1", "2", "3", "4" gives "1234". Trimming
                        // drops every character up to and including the space, control characters
                        // among them.
                        sOtp =
                            otp1.text.toString().trim { it <= ' ' } + otp2.text.toString()
                                .trim { it <= ' ' } + otp3.text.toString()
                                .trim { it <= ' ' } + otp4.text.toString().trim { it <= ' ' }
                        Utility.hideKeyboard(this@OtpActivity, otp4)
                        // otpValidation checks every box again, because an earlier box can be
                        // empty even when otp4 is filled.
                        otpValidation()
                    } else {
                        if (otp4.text.toString()
                                .trim { it <= ' ' }.equals("", ignoreCase = true)
                        ) {
                            otp3.requestFocus()
                        }
                    }
                }
            })
        }
        // Going back logs the user out and opens LoginActivity. finish() removes this screen from
        // the back stack.
        imgBack.setOnClickListener {
            helper.logout()
            openNewActivity(LoginActivity::class.java)
            finish()
        }
        // A resend needs both a connection and a non-empty helper.baseUrl. Without a base URL the
        // user is told to contact support and no request is made.
        btnSendOtp.setOnClickListener(View.OnClickListener {
            if (isInternetAvailable) {
                if (helper.baseUrl != null && helper.baseUrl != "") {
                    otpResend()
                } else {
                    makeToast(getString(R.string.please_contact_support_team))
                    return@OnClickListener
                }
            } else {
                openSettingDialog()
            }
        })
    }

    /**
     * Shared entry point for submitting the code: it checks the connection again, then either
     * starts the login or opens the settings dialog.
     */
    private fun sendOtpToServer() {
        if (isInternetAvailable) {
            doLoginFromUserTap()
        } else {
            openSettingDialog()
        }
    }

    /**
     * Posts the login, sending either the OTP or the password and never both:
     * helper.isSetPassword() makes one of the two arguments null. The call runs on a new thread
     * and its result is handled on the main thread. Every path through onNext and onError calls
     * hideLoading. The outer try only catches exceptions thrown while the request is being built.
     */
    private fun sendOtp() {
        try {
            showLoading()
            // helper.fcmToken is read here, after doLoginFromUserTap has passed the new token to
            // helper.addFCMToken.
            remote.sendVerification("doSchoolParentLogin",
                helper.parentId, mobileNo.trim { it <= ' ' }, helper.imei, helper.passwordId,
                if (!helper.isSetPassword()) sOtp else null,
                if (helper.isSetPassword()) edPassword.text.toString() else null,
                helper.fcmToken, Constants.ANDROID, BuildConfig.APPLICATION_ID, Constants.PROJECT_ID,
                BuildConfig.VERSION_NAME, false
            )
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :BaseObserver<ApiResponse<JsonObject>>(this)
                {
                    // super.onNext runs first, so BaseObserver's own handling happens before the
                    // screen-specific handling. Any exception in the body, such as a missing key,
                    // ends in the catch below with the generic "something wrong" toast.
                    override fun onNext(response: ApiResponse<JsonObject>) {
                        super.onNext(response)
                        hideLoading()
                        try {
                            if (response.isSuccess) {
                                if (response.data.has("LNGCODE")) {
                                    sUserLanguageCode =
                                        response.data["LNGCODE"].asString
                                    setUserMobileLanguage()
                                }
                                // USERTIMEZONE must be present. Without it the .asString call
                                // throws, the catch shows the generic toast, no session is created
                                // and no new screen opens.
                                helper.setUserTimeZone(
                                    response.data["USERTIMEZONE"].asString
                                )
                                // Here the third and fourth flags are true and true, while doLogin
                                // passes false and true. The password id and parent details are
                                // taken back from helper rather than from this response.
                                helper.createLoginSession(
                                    mobileNo,
                                    helper.passwordId,
                                    true,
                                    true,
                                    helper.parentId,
                                    helper.parentName,
                                    helper.parentImage,
                                    helper.isSetPassword()
                                )
                                var sStatus = ""
                                // The if has no braces, so it guards only the STATUS assignment.
                                // setMapProvider on the next line runs on every successful
                                // response. A missing STATUS leaves sStatus empty, which takes the
                                // MainActivity or done-screen branch.
                                if (response.data["STATUS"] != null) sStatus =
                                    response.data["STATUS"].asString
                                    Utility.setMapProvider(response.data,helper)
                                // A STATUS of "true", in any letter case, opens
                                // ConfigurationActivity. Any other value goes to the done screen or
                                // MainActivity depending on helper.isDone. In every branch this
                                // activity finishes, so Back does not lead to the OTP screen.
                                if (sStatus.equals("true", ignoreCase = true)) {
                                    openNewActivity(ConfigurationActivity::class.java)
                                    finish()
                                } else {
                                    if (helper.isDone) {
                                        openNewActivity(ConfigurationActivity::class.java)
                                    } else {
                                        openNewActivity(MainActivity::class.java)
                                    }
                                    finish()
                                }
                            } else if (!response.isSuccess) {

                                    try {

                                        // The server message is used, with a fallback for null or
                                        // blank. Comparing with ignoreCase against "" only tests
                                        // for emptiness.
                                        var lMessage: String? = response.getMessage()
                                        if (lMessage == null || lMessage.equals("", ignoreCase = true)) {
                                            lMessage = getString(R.string.oops_something_wrong_server)
                                        }

                                        // A language code in the error response replaces
                                        // sUserLanguageCode. It is not passed through
                                        // setUserMobileLanguage, so it is compared exactly as
                                        // received.
                                        if (response.lngCode != null) {
                                            sUserLanguageCode = response.lngCode!!
                                        }
                                        // For "en" the plain message is shown. For any other code
                                        // the localized lngMessage (or the plain message if that
                                        // is null) is shown only when the phone supports the
                                        // language; otherwise no toast appears.
                                        if (sUserLanguageCode != "en") {
                                            if (Utility.isLanguageAvailableInMobile(sUserLanguageCode)) {
                                                val message = response.lngMessage ?: lMessage
                                                makeLongToast(message)
                                            }
                                        } else {
                                            makeLongToast(lMessage)
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            makeToast(getString(R.string.oops_something_wrong))
                        }
                    }

                    override fun onError(t: Throwable) {
                        hideLoading()
                        if (t is HttpException) {
                            // For HTTP errors the body's "message" string is shown. If the body is
                            // not JSON with one, the server error text is shown; if it cannot be
                            // read, the exception is only logged.
                            val body = t.response().errorBody()

                            try {
                                val resBody = JSONObject(
                                    body!!.string()
                                )
                                onUnknownError(resBody.getString("message"))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                onUnknownError(getString(R.string.oops_something_wrong_server))
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        } else if (t is SocketTimeoutException) {
                            // SocketTimeoutException is a subclass of IOException, so this test
                            // must come before the IOException one, or timeouts would be reported
                            // as general network errors.
                            onTimeout()
                        } else if (t is IOException) {
                            onNetworkError()
                        } else {
                            // Any other throwable goes to onUnknownError with its own message.
                            onUnknownError(
                                t.message!!
                            )
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Normalizes the server language code and applies it both to this activity's locale and to the
     * stored app language. A code the phone cannot display falls back to "en" and shows a toast.
     */
    private fun setUserMobileLanguage() {
        try {
            // Keeps only the part before the first hyphen when one is present: "en-US" gives "en"
            // and "pt-BR" gives "pt". A code without a hyphen is left as it is.
            val language = sUserLanguageCode.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (language.size > 1) {
                sUserLanguageCode = language[0]
            }
            // "he" is mapped to "iw", the older Java locale code for Hebrew, before the support
            // check and the setLocale call. For example "he-IL" becomes "he", which becomes "iw".
            if (sUserLanguageCode == "he") {
                sUserLanguageCode = "iw"
            }
            // "en" is applied without the availability check, so it is the fallback that is always
            // accepted.
            if (sUserLanguageCode == "en") {
                LocaleHelper.setLocale(this@OtpActivity, sUserLanguageCode)
                helper.setAppLanguage(sUserLanguageCode)
            } else {
                if (Utility.isLanguageAvailableInMobile(sUserLanguageCode)) {
                    LocaleHelper.setLocale(this@OtpActivity, sUserLanguageCode)
                    helper.setAppLanguage(sUserLanguageCode)
                } else {
                    // The fallback also overwrites sUserLanguageCode, so later error messages in
                    // this activity are chosen by the "en" branch.
                    sUserLanguageCode = "en"
                    makeToast(getString(R.string.selected_language_is_not_support_by_your_mobile))
                    LocaleHelper.setLocale(this@OtpActivity, sUserLanguageCode)
                    helper.setAppLanguage(sUserLanguageCode)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Checks the boxes in order and stops at the first empty one, showing the toast for that
     * position. With "1", "", "3", "4" only the "enter second code" toast is shown. The request is
     * sent only when all four boxes are filled.
     */
    private fun otpValidation() {
        if (!otp1.text.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) {
            if (otp2.text.toString()
                    .trim { it <= ' ' }.equals("", ignoreCase = true)
            ) {
                makeToast(getString(R.string.enter_second_verification_code))
                return
            }
            if (otp3.text.toString()
                    .trim { it <= ' ' }.equals("", ignoreCase = true)
            ) {
                makeToast(getString(R.string.enter_third_verification_code))
                return
            }
            if (otp4.text.toString()
                    .trim { it <= ' ' }.equals("", ignoreCase = true)
            ) {
                makeToast(getString(R.string.enter_fourth_verification_code))
                return
            }

            //Make API call
            if (isInternetAvailable) {
                // Reached only after all four boxes have been checked as non-empty.
                sendOtpToServer()
            } else {
                openSettingDialog()
            }
        } else {
            makeToast(getString(R.string.enter_first_verification_code))
        }
    }

    /**
     * A resend repeats the first-step registration call, which on success clears the boxes and
     * restarts the countdown.
     */
    private fun otpResend() {
        doLogin()
    }

    /**
     * Sends "schoolParentRegister" with the mobile number and IMEI through a Retrofit Callback. On
     * Android, Retrofit runs the callback on the main thread, so the views can be updated here
     * directly.
     */
    private fun doLogin() {
        try {
            showLoading()

            remote.doLogin(
                "schoolParentRegister",
                mobileNo,
                helper.imei
            )
                .enqueue(object : Callback<ApiResult?> {
                    // hideLoading runs before the body is inspected, so the spinner is cleared
                    // even if the parsing below throws into the generic-toast catch.
                    override fun onResponse(call: Call<ApiResult?>, response: Response<ApiResult?>) {
                        try {
                            hideLoading()
                            // Retrofit leaves body() null for non-2xx responses and for empty
                            // bodies. Both cases show the generic server-error toast.
                            if (response.body() != null) {
                                // The result string picks the branch: "SUCCESS" refreshes the
                                // session, "FAIL" shows the server message, and any other value
                                // also shows the message, using the same language rules.
                                when (response.body()!!.result) {
                                    "SUCCESS" -> if (response.body()!!.result == "SUCCESS") {
                                        // An LNGCODE in the resend response changes the app
                                        // language immediately, before the session is rewritten.
                                        if (response.body()!!.data["LNGCODE"] != null) {
                                            sUserLanguageCode =
                                                response.body()!!.data["LNGCODE"].asString
                                            setUserMobileLanguage()
                                        }
                                        if (response.body()!!
                                                .data != null
                                        ) {
                                            // All four keys must be present; if any is missing the
                                            // session is not touched and the "enter mobile number"
                                            // toast is shown. display_verification is optional and
                                            // counts as false when absent.
                                            if (response.body()!!.data
                                                    .has("PASSWORD") && response.body()!!
                                                    .data.has("PARENT_ID") && response.body()!!
                                                    .data.has("PARENT_NAME") && response.body()!!
                                                    .data.has("PARENT_IMAGE")
                                            ) {

                                                val sPassword =
                                                    response.body()!!.data["PASSWORD"].asString
                                                val sParentId =
                                                    response.body()!!.data["PARENT_ID"].asString
                                                val sParentName =
                                                    response.body()!!.data["PARENT_NAME"].asString
                                                val sParentImage =
                                                    response.body()!!.data["PARENT_IMAGE"].asString
                                                val bIsSetPassword = if (response.body()!!
                                                        .data.has("display_verification")
                                                ) response.body()!!.data["display_verification"].asBoolean else false
                                                // Rewrites the stored session with the newly issued
                                                // values. The input mode shown on screen was chosen
                                                // in onCreate and is not re-evaluated here, even if
                                                // display_verification changed.
                                                helper.createLoginSession(
                                                    mobileNo,
                                                    sPassword,
                                                    false,
                                                    true,
                                                    sParentId,
                                                    sParentName,
                                                    sParentImage,
                                                    bIsSetPassword
                                                )
                                                // Each setText("") runs the watchers and their focus
                                                // changes. The explicit disable and focus calls that
                                                // follow fix the end state: only otp1 enabled and
                                                // focused.
                                                otp1.setText("")
                                                otp2.setText("")
                                                otp3.setText("")
                                                otp4.setText("")
                                                otp3.isEnabled = false
                                                otp4.isEnabled = false
                                                otp2.isEnabled = false
                                                otp1.requestFocus()
                                                otp1.isEnabled = true
                                                // The resend button is greyed and disabled and the
                                                // timer text is made white again, reversing what
                                                // onFinish did, until the new countdown ends.
                                                btnSendOtp.isEnabled = false
                                                btnSendOtp.setTextColor(
                                                    ContextCompat.getColor(
                                                        this@OtpActivity,
                                                        R.color.tab_deselect_text_color
                                                    )
                                                )
                                                tvTimer.setTextColor(
                                                    ContextCompat.getColor(
                                                        this@OtpActivity,
                                                        R.color.colorWhite
                                                    )
                                                )
                                                // startTimer replaces the shared countDownTimer.
                                                // Resend is only possible after onFinish has set it
                                                // to null, so no running timer is dropped here.
                                                startTimer(time)
                                            } else {
                                                makeToast(getString(R.string.enter_mobile_no))
                                            }
                                        }
                                    }
                                    "FAIL" -> {
                                        try {

                                            // Same message and language choice as in sendOtp's
                                            // failure branch: a fallback for a null or empty
                                            // message, an optional lngCode override, and a
                                            // localized toast only when the phone supports the
                                            // language.
                                            var lMessage: String? = response.body()!!
                                                .message
                                            if (lMessage == null || lMessage == "") {
                                               lMessage =
                                                    resources.getString(R.string.oops_something_wrong_server)
                                            }
                                            if (response.body()!!.lngCode != null) {
                                                sUserLanguageCode =
                                                    response.body()!!.lngCode!!
                                            }
                                            if (sUserLanguageCode != "en") {
                                                if (Utility.isLanguageAvailableInMobile(
                                                        sUserLanguageCode
                                                    )
                                                ) {
                                                    val message =
                                                        response.body()!!.lngMessage
                                                            ?: lMessage
                                                    makeLongToast(message)
                                                }
                                            } else {
                                                makeLongToast(lMessage)
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    else -> {
                                        // A null message stays null here, because the equals
                                        // extension on a nullable String returns false for null,
                                        // so the fallback text is not used in that case.
                                        var lMessage: String? = response.body()!!.message
                                        if (lMessage.equals("", ignoreCase = true)) {
                                            lMessage =
                                                resources.getString(R.string.oops_something_wrong_server)
                                        }
                                        if (response.body()!!.lngCode != null) {
                                            sUserLanguageCode =
                                                response.body()!!.lngCode!!
                                        }
                                        if (sUserLanguageCode != "en") {
                                            if (Utility.isLanguageAvailableInMobile(
                                                    sUserLanguageCode
                                                )
                                            ) {
                                                val message =
                                                    response.body()!!.lngMessage
                                                        ?: lMessage
                                                makeLongToast(message)
                                            }
                                        } else {
                                            makeLongToast(lMessage)
                                        }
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

                    // Transport failures use the same timeout-before-IOException order as
                    // sendOtp's onError.
                    override fun onFailure(call: Call<ApiResult?>, t: Throwable) {
                        hideLoading()
                        if (t is SocketTimeoutException) {
                            onTimeout()
                        } else if (t is IOException) {
                            onNetworkError()
                        } else {
                            onUnknownError(
                                t.message!!
                            )
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Submits in two steps: it fetches a fresh FCM token off the main thread, then calls sendOtp
     * on the main thread. A failed token fetch stops the login and sendOtp is not called.
     */
    private fun doLoginFromUserTap() {
        if (isInternetAvailable) {
            // A missing or empty base URL blocks submission, just as it blocks the resend button.
            if (helper.baseUrl != null &&
                helper.baseUrl != ""
            ) {
                showLoading()

                // getFcmToken blocks, so it runs on a new thread through Single.fromCallable. An
                // IOException, or a null token hitting the !!, ends in onError.
                Single.fromCallable {
                    getFcmToken(
                        helper.fcmSenderId
                    )
                }.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleObserver<String> {
                        // The token is stored before sendOtp runs, because sendOtp reads
                        // helper.fcmToken. The loading indicator shown above stays up until
                        // sendOtp's observer hides it.
                        override fun onSuccess(s: String) {
                            helper.addFCMToken(s)
                            sendOtp()
                        }

                        // On failure the loading indicator is cleared and the user is asked to try
                        // again. No server request is made.
                        override fun onError(e: Throwable) {
                            hideLoading()
                            makeToast(getString(R.string.try_again))
                        }

                        override fun onSubscribe(d: Disposable) {}
                    })
            } else {
                makeToast(getString(R.string.please_contact_support_team))
            }
        } else {
            openSettingDialog()
        }
    }

    /**
     * The sender id is trimmed before use. A null token from getToken fails the !! with a
     * NullPointerException, which the Single in doLoginFromUserTap reports to its onError just as
     * it does an IOException.
     */
    @Throws(IOException::class)
    private
    /**
     * Blocking call; use this method only in a background thread.
     * @param sSenderId FCM sender id
     * @return FCM token
     */
    fun getFcmToken(sSenderId: String): String {
        Log.d("TAG", "Getting new token")
        val fcm = FirebaseInstanceId.getInstance()
        return fcm.getToken(sSenderId.trim { it <= ' ' }, "FCM")!!
    }

    /**
     * Runs a countdown of millisInFuture milliseconds with a tick every 1000 ms. It is stored in
     * the companion field so that onDestroy and onFinish can reach it.
     */
    private fun startTimer(millisInFuture: Int) {
        countDownTimer =
            object : CountDownTimer(millisInFuture.toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Formats the remaining time as minutes within the hour and seconds within the
                    // minute. With 59400 ms left: 0 minutes minus 0 gives 0, and 59 seconds minus
                    // 0 gives 59, so the text is "00:59".
                    val ms = String.format(
                        Locale.getDefault(),
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(
                            TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                        ),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                        )
                    )
                    tvTimer.text = ms
                    Log.e("timer==", ms)
                }

                // This is the only place btnSendOtp is re-enabled, so a resend is possible only
                // after the countdown ends. doLogin disables the button again and restarts the
                // timer.
                override fun onFinish() {
                    tvTimer.setTextColor(
                        ContextCompat.getColor(
                            this@OtpActivity,
                            R.color.tab_deselect_text_color
                        )
                    )
                    tvTimer.text = getString(R.string.not_get_otp)
                    btnSendOtp.setTextColor(
                        ContextCompat.getColor(
                            this@OtpActivity,
                            R.color.colorWhite
                        )
                    )
                    btnSendOtp.isEnabled = true
                    // Clearing the field marks that no countdown is running, so onDestroy has
                    // nothing to cancel.
                    countDownTimer = null
                }
            }
        // The !! is safe in this sequence because the field was assigned just above.
        countDownTimer!!.start()
    }

    override fun onDestroy() {
        // The shared countdown holds this screen's views; onCreate starts a new one.
        countDownTimer?.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Countdown length in milliseconds, passed to CountDownTimer as millisInFuture: 60000 ms
         * is 60 seconds.
         */
        private const val time = 60000
        /**
         * Lives in the companion, so one timer slot is shared by every instance of this activity
         * and outlives any single instance. onDestroy cancels it for that reason.
         */
        var countDownTimer: CountDownTimer? = null
    }
}
