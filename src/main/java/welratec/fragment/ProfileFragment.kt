/*
 * Shows the parent's name, the app version and a list of children loaded from the server, and
 * opens a child's detail screen when a row is tapped or when the shared companion studentId names
 * a child. A popup menu on ivMore opens dialogs for app language, map provider, notification
 * switches, server change and logout. Settings are read and written through helper. Network calls
 * go through remote, subscribing on a new thread and delivering to BaseObserver on the main
 * thread. The notification dialog is built once in onViewCreated and reused, and its switch
 * listeners are detached while stored state is loaded into it.
 */
package welratec.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SwitchCompat
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.dialog_app_language.view.*
import kotlinx.android.synthetic.main.dialog_map_selection.view.*
import kotlinx.android.synthetic.main.dialog_notification_setting.view.*
import kotlinx.android.synthetic.main.fragment_profile.*
import welratec.adapter.AppLanguageAdapter
import welratec.adapter.ChildrenProfileAdapter
import welratec.adapter.MapProviderAdapter
import welratec.base.MapProvider
import welratec.btrackparent.R
import welratec.extra.Constants
import welratec.extra.LocaleHelper
import welratec.extra.Utility
import welratec.extra.VTSApplication
import welratec.model.AppLanguageItem
import welratec.model.ChildItem
import welratec.model.MapTypeItem
import welratec.remote.ApiResponse
import welratec.widget.BaseFragment
import welratec.widget.BaseObserver

/**
 * The fragment is its own switch listener and its own child-click listener, so `this` is handed
 * both to the adapter and to the three notification switches.
 */
class ProfileFragment : BaseFragment(),
    CompoundButton.OnCheckedChangeListener,
    ChildrenProfileAdapter.OnChildrenClickListener {

    /**
     * Replaced as a whole by the server list in getChildren rather than merged into.
     */
    var alChildren = ArrayList<ChildItem>()
    private lateinit var adapterChildren: ChildrenProfileAdapter
    /**
     * These hold references into the single notification dialog view set up by
     * setUpNotificationDialog, and stay null until then, hence the safe calls everywhere.
     */
    private var swNotification: SwitchCompat? = null
    private var swSound: SwitchCompat? = null
    private var swVibrate: SwitchCompat? = null
    /**
     * Built in onViewCreated before any menu click can run, so the notification menu item can
     * always show it.
     */
    private lateinit var dialogNotification: AppCompatDialog
    /**
     * Recreated each time the language dialog opens; updateLanguage reads its selected code, which
     * the apply button only reaches after this is assigned.
     */
    private lateinit var appLanguageAdapter: AppLanguageAdapter

    /**
     * Inflates through mContext instead of the supplied inflater; attachToRoot is false because
     * the fragment manager adds the view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(mContext).inflate(R.layout.fragment_profile, container, false)
    }

    /**
     * Rebuilt by setLanguageList whenever the language dialog fills its list, and used there to
     * find the row of the current language.
     */
    private var alLanguage = ArrayList<AppLanguageItem>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The label is the localized "version" string followed by a fixed " 2.2".
        val version = mContext.getString(R.string.version) + " 2.2"
        // The adapter is created now but only attached to the RecyclerView once a non-empty list
        // arrives.
        adapterChildren = ChildrenProfileAdapter(mContext, this)
        rvChildrenProfile.layoutManager = LinearLayoutManager(context)
        tvVersionInfo.text = version
        tvParentName.text = helper.parentName
        ivMore.setOnClickListener {
            openPopupMenu()
        }
        setUpNotificationDialog()
        getChildren()
    }

    /**
     * When offline no request is sent and only the settings dialog opens; otherwise a loading
     * indicator is shown and the children of helper.parentId are requested with the user's time
     * zone.
     */
    private fun getChildren() {
        if (isInternetAvailable()) {
            showLoading()
            val userTimeZone = helper.userTimeZone
            remote.getChildren("getStudentFromParent", helper.parentId, userTimeZone)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<ApiResponse<ArrayList<ChildItem>>>(this) {

                    override fun onNext(response: ApiResponse<ArrayList<ChildItem>>) {
                        super.onNext(response)
                        // Only a successful response with non-null data touches the list or
                        // tvNoData here; any other response leaves them as they were.
                        if (response.isSuccess) {
                            if (response.data != null) {
                                alChildren = response.data
                                // An empty list shows tvNoData and leaves the adapter unattached,
                                // so the RecyclerView stays blank.
                                if (alChildren.size == 0) {
                                    tvNoData.visibility = View.VISIBLE
                                } else {
                                    tvNoData.visibility = View.GONE
                                    adapterChildren.addItem(alChildren)
                                    rvChildrenProfile.adapter = adapterChildren
                                }

                                // Open the child that was preselected through studentId
                                if (studentId != null) {
                                    // Matching is case-insensitive and the loop does not stop
                                    // early, so with duplicate ids the last one wins: ids [a, b,
                                    // A] and studentId "a" give position 2. With no match,
                                    // position stays 0 and the first row is the one opened.
                                    var position = 0
                                    for (i in 0 until alChildren.size) {
                                        if (alChildren[i].studentId.equals(
                                                studentId,
                                                ignoreCase = true
                                            )
                                        ) {
                                            position = i
                                        }
                                    }
                                    val pos = position
                                    // Posted so the RecyclerView can lay out the adapter attached
                                    // just above before a view holder is looked up.
                                    // findViewHolderForAdapterPosition returns null for a row that
                                    // is not laid out, such as on an empty list, and the safe cast
                                    // then skips the click. studentId is cleared first so a later
                                    // reload does not reopen the same child.
                                    Handler().post {
                                        studentId = null
                                        rvChildrenProfile.smoothScrollToPosition(pos)
                                        (rvChildrenProfile.findViewHolderForAdapterPosition(pos) as? ChildrenProfileAdapter.ViewHolder)?.itemView?.performClick()
                                    }
                                }
                            }
                        }
                    }

                    // A failed request shows the no-data label on top of whatever BaseObserver
                    // does with the error.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        tvNoData.visibility = View.VISIBLE
                    }
                })
        } else {
            openSettingDialog()
        }
    }

    /**
     * The dialog is not cancelable, so btn_close is its only way out. Listeners on the switches
     * are not attached here but each time the menu shows the dialog.
     */
    private fun setUpNotificationDialog() {
        dialogNotification = AppCompatDialog(mContext, R.style.MyDialogStyle)
        val view = LayoutInflater.from(mContext).inflate(R.layout.dialog_notification_setting, null)
        dialogNotification.setCancelable(false)
        dialogNotification.setContentView(view)
        dialogNotification.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view.btn_close.setOnClickListener {
            dialogNotification.dismiss()
        }
        swNotification = view.sw_notification
        swVibrate = view.sw_vibrate
        swSound = view.sw_sound
    }

    /**
     * Turning the master switch on or off also enables or disables sound and vibrate and forces
     * their checked state. Because this listener is attached to those switches too while the
     * dialog is open, setting their isChecked calls back into this method and stores
     * helper.isSound and helper.isVibrate. Example: master off sets sound unchecked, which
     * re-enters here with sw_sound false and saves isSound = false.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        when (compoundButton.id) {
            R.id.sw_notification -> {
                if (isChecked) {
                    swSound?.isEnabled = true
                    swVibrate?.isEnabled = true
                    swSound?.isChecked = true
                    swVibrate?.isChecked = true
                    helper.notificationSwitchState(true)
                } else {
                    swSound?.isEnabled = false
                    swVibrate?.isEnabled = false
                    swSound?.isChecked = false
                    swVibrate?.isChecked = false
                    helper.notificationSwitchState(false)
                }
            }
            R.id.sw_sound -> {
                helper.isSound = isChecked
            }
            R.id.sw_vibrate -> {
                helper.isVibrate = isChecked
            }
        }
    }

    /**
     * Each opening builds a fresh dialog and adapter; the dialog can only be closed by Cancel or
     * by a successful Apply.
     */
    private fun showChangeUserLanguageDialog() {
        val dialog = AppCompatDialog(mContext, R.style.MyDialogStyle)
        val view = LayoutInflater.from(mContext).inflate(R.layout.dialog_app_language, null)
        dialog.setCancelable(false)
        val rvLanguage: RecyclerView = view.rvLanguage

        rvLanguage.layoutManager = LinearLayoutManager(mContext)
        appLanguageAdapter = AppLanguageAdapter(mContext)
        rvLanguage.adapter = appLanguageAdapter
        val btnCancel: Button = view.findViewById(com.welratec.btrackparent.R.id.btnCancel)
        val btnApply: Button = view.findViewById(R.id.btnApply)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        btnApply.setOnClickListener {
            // Offline, only a toast appears and the dialog stays open. Online, the selected code
            // is sent for helper.parentId, and only a result equal to "SUCCESS" in any case closes
            // the dialog and applies the language locally; anything else shows the server error
            // toast.
            if (isInternetAvailable()) {
                showLoading()
                remote.setParentLanguage(
                    "getParentLanguage",
                    helper.parentId,
                    appLanguageAdapter.selectedLanguageCode
                )
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<ApiResponse<*>>(this) {
                        override fun onNext(response: ApiResponse<*>) {
                            super.onNext(response)
                            if (response.result.equals("SUCCESS", ignoreCase = true)) {
                                dialog.dismiss()
                                makeToast(mContext.getString(R.string.language_has_been_changed_successfully))
                                updateLanguage()
                            } else {
                                serverErrorToast()
                            }
                        }
                    })
            } else {
                makeToast(mContext.getString(R.string.please_turn_on_internet))
            }
        }
        // The list is filled in a post after show, so rows are added once the RecyclerView is
        // attached. The loop scrolls to the row whose code equals helper.appLanguage, and since
        // the codes in setLanguageList are distinct, at most one row matches.
        dialog.show()
        rvLanguage.post {
            appLanguageAdapter.addData(setLanguageList())
            for (i in 0 until alLanguage.size) {
                if (alLanguage[i].languageCode == helper.appLanguage)
                    rvLanguage.smoothScrollToPosition(i)
            }
        }
    }

    /**
     * Providers come from helper.mapProviderData as a JSON array. When that is null or empty, the
     * adapter gets no data and alMaps stays empty, so Apply only saves the traffic switch.
     */
    private fun showSelectMapDialog() {
        val dialog = AppCompatDialog(mContext, R.style.MyDialogStyle)
        val view = LayoutInflater.from(mContext).inflate(R.layout.dialog_map_selection, null)
        dialog.setCancelable(false)
        val rvMap: RecyclerView = view.rvMap
        rvMap.layoutManager = LinearLayoutManager(mContext)
        val mapProviderAdapter = MapProviderAdapter()
        rvMap.adapter = mapProviderAdapter

        var alMaps = ArrayList<MapTypeItem>()
        if (helper.mapProviderData != null) {
            if (!helper.mapProviderData.equals("", ignoreCase = true)) {

                val listType = object : TypeToken<ArrayList<MapTypeItem?>?>() {}.type
                val gson = Gson()
                alMaps = gson.fromJson(helper.mapProviderData, listType)

                // The stored selected provider is parsed to preselect its mapId in the adapter.
                val mapTypeItem = gson.fromJson<MapTypeItem>(helper.getSelectedMapProviderData(), MapTypeItem::class.java)
                mapProviderAdapter.addData(alMaps, mapTypeItem.mapId)
            }
        }

        val btnCancel: Button = view.findViewById(com.welratec.btrackparent.R.id.btnCancel)
        val btnApply: Button = view.findViewById(R.id.btnApply)
        val swTraffic: SwitchCompat = view.swTraffic
        val tvTrafficLayer: AppCompatTextView = view.tvTrafficLayer
        // The traffic switch and its label appear only for map ids 1 and 4, first according to the
        // adapter's preselection and then on each item click.
        swTraffic.visibility = if (mapProviderAdapter.selectedId == 4 || mapProviderAdapter.selectedId == 1) View.VISIBLE else View.GONE
        tvTrafficLayer.visibility = if (mapProviderAdapter.selectedId == 4 || mapProviderAdapter.selectedId == 1) View.VISIBLE else View.GONE

        mapProviderAdapter.onItemClick = { mapId ->
            swTraffic.visibility = if (mapId == 1 || mapId == 4) View.VISIBLE else View.GONE
            tvTrafficLayer.visibility = if (mapId == 1 || mapId == 4) View.VISIBLE else View.GONE
        }

        // Reflects the stored traffic-layer flag whether or not the switch is visible.
        swTraffic.isChecked = helper.isTrafficLayer
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        // Every provider gets defaultMap true only when it is the selected one. The selected
        // provider is stored as JSON, and its first type becomes the map type when it has any
        // types. The in-memory provider becomes Google when the selected id equals
        // Constants.GOOGLE_MAP_TYPE and OSM for any other id. Example: selectedId 4 stores
        // provider 4 and its types[0].typeId.
        btnApply.setOnClickListener {
            if (alMaps.size > 0) {
                for (mapTypeItem in alMaps) {
                    mapTypeItem.defaultMap = mapTypeItem.mapId == mapProviderAdapter.selectedId
                    if (mapTypeItem.mapId == mapProviderAdapter.selectedId) {
                        val gson = Gson()
                        val selectedMapProvider = gson.toJson(mapTypeItem)
                        helper.setSelectedMapProviderData(selectedMapProvider)

                        if (mapTypeItem.types.isNotEmpty()) {
                            helper.setMapType(mapTypeItem.types[0].typeId)
                        }
                    }
                }
                VTSApplication.mapProvider = if (mapProviderAdapter.selectedId == Constants.GOOGLE_MAP_TYPE) MapProvider.MAP_PROVIDER_GOOGLE else MapProvider.MAP_PROVIDER_OSM
            }
            // Saved even when no providers were listed.
            helper.setIsTrafficLayer(swTraffic.isChecked)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Sound and vibrate are first restored from helper. If the master switch is stored off, they
     * are then disabled and unchecked on screen without changing the stored values, because the
     * caller has detached the listeners.
     */
    private fun setNotificationSwitchState() {
        swSound?.isChecked = helper.isSound
        swVibrate?.isChecked = helper.isVibrate
        if (helper.switchState) {
            swNotification?.isChecked = true
        } else {
            swSound?.isEnabled = false
            swVibrate?.isEnabled = false
            swSound?.isChecked = false
            swVibrate?.isChecked = false
            swNotification?.isChecked = false
        }
    }

    /**
     * Applies the selected code to the locale, stores it, then recreates the host so every screen
     * reloads its strings. Any exception is printed and swallowed, so a failure leaves the current
     * language on screen.
     */
    fun updateLanguage() {
        try {
            LocaleHelper.setLocale(mContext, appLanguageAdapter.selectedLanguageCode)
            helper.appLanguage = appLanguageAdapter.selectedLanguageCode
            mContext.recreate()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The popup is themed through a ContextThemeWrapper and anchored to ivMore.
     */
    @SuppressLint("RestrictedApi")
    private fun openPopupMenu() {
        val contextThemeWrapper: Context = ContextThemeWrapper(mContext, R.style.MyPopupMenu)
        val menu = PopupMenu(contextThemeWrapper, ivMore, Gravity.CENTER)
        menu.menuInflater.inflate(R.menu.setting_menu, menu.menu)

        // The server change item is hidden whenever either Utility check returns true for this
        // package name.
        if (Utility.isSecureBusParentApp("com.welratec.btrackparent") || Utility.isParentApp("com.welratec.btrackparent")) {
            val serverMenu = menu.menu.findItem(R.id.change_server)
            serverMenu.isVisible = false
        }

        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.change_language -> showChangeUserLanguageDialog()
                R.id.change_server -> showChangeSchoolDialog()
                R.id.logout -> showLogoutDialog()
                R.id.menu_select_map -> showSelectMapDialog()
                // Listeners are removed before stored state is loaded, so the programmatic
                // isChecked changes do not reach onCheckedChanged and overwrite helper. They are
                // attached again afterwards so that only user taps are saved.
                R.id.notification -> {
                    swSound?.setOnCheckedChangeListener(null)
                    swVibrate?.setOnCheckedChangeListener(null)
                    swNotification?.setOnCheckedChangeListener(null)
                    dialogNotification.show()
                    setNotificationSwitchState()
                    swSound?.setOnCheckedChangeListener(this)
                    swVibrate?.setOnCheckedChangeListener(this)
                    swNotification?.setOnCheckedChangeListener(this)
                }
            }
            // Every item click is reported as handled, including ids not listed above.
            return@setOnMenuItemClickListener true
        }
        menu.show()
    }

    /**
     * Passes the tapped child to the detail screen and clears studentId so coming back here does
     * not open a child again.
     */
    override fun onChildrenClick(childItem: ChildItem) {
        val navDirection = ProfileFragmentDirections.actionProfileFragmentToChildrenDetailFragment(childItem)
        NavHostFragment.findNavController(this).navigate(navDirection)
        studentId = null
    }

    /**
     * Asks for confirmation with helper.serverName filled into the message. OK calls
     * callLogout(false) when online or opens the settings dialog when offline, and closes the
     * dialog in both cases.
     */
    private fun showChangeSchoolDialog() {
        val dialog = Dialog(mContext, R.style.DialogStyle)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.change_school_dialog, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(dialogView)

        val title = dialogView.findViewById(R.id.tvDialogTitle) as TextView
        val message = dialogView.findViewById(R.id.tvDialogMessage) as TextView
        val btCancel = dialogView.findViewById(R.id.btnDialogNo) as Button
        val btOk = dialogView.findViewById(R.id.btnDialogYes) as Button

        title.text = mContext.resources.getString(R.string.change_school)
        message.text = String.format(mContext.resources.getString(R.string.are_you_sure_change_school), helper.serverName)

        btCancel.setOnClickListener {
            dialog.dismiss()
        }
        btOk.setOnClickListener {
            if (isInternetAvailable()) {
                callLogout(false)
            } else {
                openSettingDialog()
            }
            dialog.dismiss()
        }
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Same flow as the server change dialog, except that confirming calls callLogout(true).
     */
    private fun showLogoutDialog() {
        val dialog = Dialog(mContext, R.style.DialogStyle)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.logout_dialog, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(dialogView)

        val btCancel = dialogView.findViewById(R.id.btnDialogNo) as Button
        val btOk = dialogView.findViewById(R.id.btnDialogYes) as Button

        btCancel.setOnClickListener {
            dialog.dismiss()
        }
        btOk.setOnClickListener {
            if (isInternetAvailable()) {
                callLogout(true)
            } else {
                openSettingDialog()
            }
            dialog.dismiss()
        }
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Rebuilds alLanguage on every call so its indexes match the rows just given to the adapter.
     * "iw" is the code Java's Locale has long used for Hebrew.
     */
    private fun setLanguageList(): ArrayList<AppLanguageItem> {
        alLanguage = ArrayList()
        alLanguage.add(AppLanguageItem("ar", mContext.resources.getString(R.string.arabic)))
        alLanguage.add(AppLanguageItem("en", mContext.resources.getString(R.string.english)))
        alLanguage.add(AppLanguageItem("de", mContext.resources.getString(R.string.german)))
        alLanguage.add(AppLanguageItem("es", mContext.resources.getString(R.string.spanish)))
        alLanguage.add(AppLanguageItem("fa", mContext.resources.getString(R.string.persian)))
        alLanguage.add(AppLanguageItem("fr", mContext.resources.getString(R.string.french)))
        alLanguage.add(AppLanguageItem("gu", mContext.resources.getString(R.string.gujarati)))
        alLanguage.add(AppLanguageItem("hi", mContext.resources.getString(R.string.hindi)))
        alLanguage.add(AppLanguageItem("it", mContext.resources.getString(R.string.italian)))
        alLanguage.add(AppLanguageItem("iw", mContext.resources.getString(R.string.hebrew)))
        alLanguage.add(AppLanguageItem("ja", mContext.resources.getString(R.string.japanese)))
        alLanguage.add(AppLanguageItem("ko", mContext.resources.getString(R.string.korean)))
        alLanguage.add(AppLanguageItem("mn", mContext.resources.getString(R.string.mongolian)))
        alLanguage.add(AppLanguageItem("my", mContext.resources.getString(R.string.bermese_myanmar)))
        alLanguage.add(AppLanguageItem("ne", mContext.resources.getString(R.string.nepali)))
        alLanguage.add(AppLanguageItem("pt", mContext.resources.getString(R.string.portuguese)))
        alLanguage.add(AppLanguageItem("ru", mContext.resources.getString(R.string.russian)))
        alLanguage.add(AppLanguageItem("sq", mContext.resources.getString(R.string.albanian)))
        alLanguage.add(AppLanguageItem("th", mContext.resources.getString(R.string.thai)))
        alLanguage.add(AppLanguageItem("zh", mContext.resources.getString(R.string.chinese)))
        alLanguage.add(AppLanguageItem("tr", mContext.resources.getString(R.string.turkish)))
        alLanguage.add(AppLanguageItem("vi", mContext.resources.getString(R.string.vietnamese)))
        alLanguage.add(AppLanguageItem("ms", mContext.resources.getString(R.string.malay)))
        alLanguage.add(AppLanguageItem("fil", mContext.resources.getString(R.string.filipino)))
        alLanguage.add(AppLanguageItem("si", mContext.resources.getString(R.string.sinhala)))
        alLanguage.add(AppLanguageItem("hu", mContext.resources.getString(R.string.hungarian)))
        alLanguage.add(AppLanguageItem("sr", mContext.resources.getString(R.string.serbian)))
        return alLanguage
    }

    /**
     * Shared by every instance. When it is set before the list loads, getChildren opens the
     * matching child, and it is cleared once that child is opened or a child is tapped.
     */
    companion object {
        var studentId: String? = null
    }
}
