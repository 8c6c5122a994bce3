/*
 * Asks for a server name as an activation key, checks it with the remote getToConnectStatus call
 * and, on success, saves the server details and an activation flag before opening LoginActivity.
 * When online and already activated, onCreate goes straight to login. For two application ids it
 * hides the input, fills in a fixed key and validates at once. Each attempt follows one path:
 * validation checks the key and the READ_PHONE_STATE permission, then callActivationUrlTask checks
 * connectivity, and then getToConnectStatus makes the request. A denied permission is handled in
 * onRequestPermissionsResult, which can ask again or send the user to settings.
 */
package welratec.btrackparent

import android.Manifest.permission.READ_PHONE_STATE
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.app.ActivityCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import welratec.extra.LocaleHelper
import welratec.extra.Utility
import welratec.model.ActivationItem
import welratec.remote.ApiResponse
import welratec.remote.MyRetrofit
import welratec.widget.BaseActivity
import welratec.widget.BaseObserver

class ActivationActivity : BaseActivity(), TextView.OnEditorActionListener {
    private lateinit var innerConstraint: ViewGroup
    private lateinit var edtServerName: AppCompatEditText
    private lateinit var fabActivation: FloatingActionButton

    /**
     * Holds the last trimmed key, set either by validation or by the fixed keys in onCreate;
     * getToConnectStatus takes its own parameter of the same name and does not read this field.
     */
    private var sActivationKey: String? = null
    /**
     * Holds only READ_PHONE_STATE, so onRequestPermissionsResult can read just the first grant
     * result.
     */
    private val permissionList = arrayOf(
        READ_PHONE_STATE
    )


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)
        innerConstraint = findViewById(R.id.innerConstraint)
        edtServerName = findViewById(R.id.edtServerName)
        fabActivation = findViewById(R.id.fabActivation)

        // These two app ids supply their own key, so the input group stays hidden for them.
        if (Utility.isParentApp(BuildConfig.APPLICATION_ID) || Utility.isSecureBusParentApp(BuildConfig.APPLICATION_ID)) {
            innerConstraint.visibility = View.GONE
        }

        // When offline neither branch runs, and only the activation check in init can leave this
        // screen.
        if (isInternetAvailable()) {
            if (helper.isActivated()) {
                finish()
                openNewActivity(LoginActivity::class.java)
            } else {
                // Runs before any activation request here, because BASE_URL is only replaced by
                // the server's own URL after a successful lookup.
                MyRetrofit.setDefaultUrl(this)
                if (Utility.isParentApp(BuildConfig.APPLICATION_ID)) {
                    sActivationKey = "premium"
                    edtServerName.setText(sActivationKey)
                    // Validation starts straight from onCreate with the fixed key, so the
                    // permission prompt or the server call can begin before the user touches the
                    // screen.
                    validation()
                }
                if (Utility.isSecureBusParentApp(BuildConfig.APPLICATION_ID)) {
                    sActivationKey = "trakzee"
                    edtServerName.setText(sActivationKey)
                    validation()
                }
            }
        }

        // Runs on every path, including after the automatic validation above.
        init()
        edtServerName.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                // The trim drops spaces and control characters, so a blank field gets the regular
                // face and any typed text gets the bold one.
                if ("".equals(edtServerName.text.toString().trim { it <= ' ' }, ignoreCase = true)) {
                    edtServerName.setTypeface(
                        Typeface.createFromAsset(
                            assets,
                            "fonts/josefinsans_regular.ttf"
                        )
                    )
                } else {
                    edtServerName.setTypeface(
                        Typeface.createFromAsset(
                            assets,
                            "fonts/josefinsans_regular.ttf"
                        ), Typeface.BOLD
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}
            override fun afterTextChanged(arg0: Editable) {}
        })

        // Lets the keyboard's Done action run validation through onEditorAction.
        edtServerName.setOnEditorActionListener(this)

        fabActivation.setOnClickListener {
            validation()
        }
    }

    private fun init() {
        // This check also runs when offline, because onCreate only checks activation while online;
        // when onCreate has already opened the login screen it is not opened twice.
        if (helper.isActivated() && !isFinishing) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        try {
            // From Android N the first entry of the system locale list is used, and older versions
            // read the single locale field; the activity then switches to that language.
            val current: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Resources.getSystem().configuration.locales[0]
            } else {
                Resources.getSystem().configuration.locale
            }
            val language = current.language
            LocaleHelper.setLocale(this, language)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        helper.packageName = this.packageName
    }

    private fun validation() {
        sActivationKey = edtServerName.text.toString().trim {
            it <= ' '
        }
        // A key made only of spaces trims to empty and gets the same prompt.
        if (sActivationKey == "") {
            makeToast(getString(R.string.enter_server_name))
        } else {
            // The call goes ahead only when every entry in permissionList is granted. Otherwise
            // the request's result arrives in onRequestPermissionsResult under REQUEST_PERMISSION.
            if (Utility.hasPermission(this, permissionList)) {
                callActivationUrlTask()
            } else {
                ActivityCompat.requestPermissions(this, permissionList, REQUEST_PERMISSION)
            }
        }
    }

    private fun callActivationUrlTask() {
        Utility.hideKeyboard(this, edtServerName)
        if (isInternetAvailable()) {
            showLoading()
            // Passes the field's untrimmed text, and the key is trimmed only when it is stored on
            // success.
            getToConnectStatus(edtServerName.text.toString())
        } else {
            // Offline, no request is made and the settings dialog is shown instead.
            openSettingDialog()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // An empty grantResults, as when the request is cancelled, matches neither branch and
            // nothing happens.
            REQUEST_PERMISSION -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callActivationUrlTask()
            } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // True only while the user has not chosen never to ask again. Then a dialog lets
                // them stay denied or retry, and otherwise promptSettings is the only route left.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, READ_PHONE_STATE)) {
                    val alertDialogBuilder = AlertDialog.Builder(this)
                    alertDialogBuilder.setTitle(getString(R.string.permission_denied))
                    alertDialogBuilder.setMessage(getString(R.string.without_permission_unable_login))
                    alertDialogBuilder.setPositiveButton(getString(R.string.im_sure)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    alertDialogBuilder.setNegativeButton(getString(R.string.retry)) { dialog, _ ->
                        dialog.dismiss()
                        ActivityCompat.requestPermissions(this, permissionList, REQUEST_PERMISSION)
                    }
                    alertDialogBuilder.show()
                } else {
                    promptSettings()
                }
            }
        }
    }

    private fun getToConnectStatus(sActivationKey: String) {
        // Work runs on a new thread and results come back on the main thread, so onNext can touch
        // views and start activities.
        remote.getToConnectStatus("getToConnectStatus", sActivationKey).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<ApiResponse<ArrayList<ActivationItem>>>(this) {
                override fun onNext(response: ApiResponse<ArrayList<ActivationItem>>) {
                    super.onNext(response)
                    // Hidden before the result is checked, so the spinner goes away on both
                    // success and rejection.
                    hideLoading()
                    if (response.isSuccess()) {
                        if (response.data != null) {
                            // Only the first item of the returned list is used.
                            val servername = response.data[0].servername
                            val ipaddress = response.data[0].ipaddress
                            // Fall back to the default sender id when the server sends none
                            val senderid = if (response.data[0].senderid != null) {
                                if (response.data[0].senderid != "") {
                                    response.data[0].senderid
                                } else {
                                    "YOUR_SENDER_ID"
                                }
                            } else {
                                "YOUR_SENDER_ID"
                            }
                            // BASE_URL is switched to the returned serverurl and saved in helper
                            // before retrofit is set to null, so anything built afterwards sees
                            // the new URL.
                            MyRetrofit.BASE_URL = response.data[0].serverurl
                            helper.baseUrl = MyRetrofit.BASE_URL
                            MyRetrofit.retrofit = null;
                            helper.addServerDetail(
                                sActivationKey.trim { it <= ' ' },
                                servername,
                                ipaddress,
                                senderid
                            )
                            // Once this flag is set, later launches skip this screen through the
                            // isActivated checks in onCreate and init.
                            helper.addActivation(true)
                            val intent =
                                Intent(this@ActivationActivity, LoginActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else {
                            // A successful response without data is treated the same as a rejected
                            // key.
                            makeToast(getString(R.string.invalid_server_name))
                        }
                    } else {
                        makeToast(getString(R.string.invalid_server_name))
                    }
                }
            })
    }

    /**
     * Only Done triggers validation, but true is returned for every action, so the listener
     * consumes all of them.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            validation()
        }
        return true
    }

    companion object {
        /**
         * Request code that ties this screen's permission request to its result in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_PERMISSION = 2
    }
}
