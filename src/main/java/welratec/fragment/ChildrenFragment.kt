/*
 * Shows the parent's children, loaded from the remote service, and lets the user open trip
 * selection for a child, skip to the main activity, or log out. onCreateView gets the shared view
 * model, and onActivityCreated builds the adapter and buttons and then starts the request. A
 * successful response replaces alChildren and fills the adapter. Later clicks read alChildren
 * again to pass the child count forward.
 */
package welratec.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import welratec.adapter.ChildrenPointAdapter
import welratec.btrackparent.MainActivity
import welratec.btrackparent.R
import welratec.model.ChildPointItem
import welratec.remote.ApiResponse
import welratec.widget.BaseFragment
import welratec.widget.BaseObserver
import welratec.widget.ConfigurationViewModel

class ChildrenFragment : BaseFragment(), ChildrenPointAdapter.OnClickListener {
    private lateinit var adapter: ChildrenPointAdapter
    /**
     * Stays empty until a successful response arrives, so its size is 0 before then.
     */
    private var alChildren = ArrayList<ChildPointItem>()
    private lateinit var configureViewModel: ConfigurationViewModel
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to the host activity, so the configure list is shared with that activity's other
        // fragments.
        configureViewModel = ViewModelProviders.of(mContext).get(
            ConfigurationViewModel::class.java
        )
        return inflater.inflate(R.layout.fragment_children, container, false)
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // context!! throws if the fragment is not attached when this runs.
        adapter = ChildrenPointAdapter(context!!, this)
        requireView().findViewById<RecyclerView>(R.id.rvChildren).layoutManager =
            LinearLayoutManager(context)
        // The configure list is handed to the adapter before the fetch, so it is already in place
        // when the children arrive.
        adapter.setConfigureItemList(configureViewModel.configureItemList)
        // Any entry in the shared configure list shows the skip button. For example, one
        // configured item shows it and an empty list hides it.
        if (configureViewModel.configureItemList.size > 0) {
            requireView().findViewById<AppCompatButton>(R.id.btnSkipConfiguration).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<AppCompatButton>(R.id.btnSkipConfiguration).visibility =
                View.GONE
        }
        // Called only after the adapter exists, because the response callback uses it.
        getChildrenPoint()
        requireView().findViewById<AppCompatButton>(R.id.btnLogoutChild)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    showLogoutDialog()
                }
            })
        requireView().findViewById<AppCompatButton>(R.id.btnSkipConfiguration)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    startActivity(Intent(mContext, MainActivity::class.java))
                }
            })
    }
    private fun getChildrenPoint() {
        // Offline, no request is sent and the settings dialog opens instead, leaving the list and
        // the no-data text untouched.
        if (isInternetAvailable()) {
            showLoading()
            // The request runs on a new thread, and results are observed on the main thread so the
            // callbacks can change views.
            remote.getChildrenPoint("getStudentAllocatedTrip", helper.getUserTimeZone(), helper.getUserId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<ApiResponse<ArrayList<ChildPointItem>>>(this) {
                    override fun onNext(value: ApiResponse<ArrayList<ChildPointItem>>) {
                        super.onNext(value)
                        if (value.isSuccess) {
                            // This replaces the list rather than appending to it, so later clicks
                            // pass the size of the last successful response. A null data field
                            // fails here.
                            alChildren = value.data
                            // An empty list shows the no-data text but still reaches the adapter,
                            // which is then attached.
                            if (alChildren.size == 0) {
                                requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                            }
                            adapter.addItem(alChildren)
                            // The RecyclerView gets its adapter only here, so it has none until a
                            // successful response arrives.
                            requireView().findViewById<RecyclerView>(R.id.rvChildren).adapter = adapter
                        } else {
                            requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                        }
                    }
                    // A failed request leaves alChildren as it was and only shows the no-data
                    // text.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        requireView().findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                    }
                })
        } else {
            openSettingDialog()
        }
    }
    /**
     * The child's id and name come from the clicked item, but the count comes from alChildren.
     * With three children loaded, any click passes totalChildren = 3.
     */
    override fun onChildrenClick(item: ChildPointItem) {
        val action = ChildrenFragmentDirections.actionChildrenFragmentToTripSelectionFragment(
            item.studentId, item.studentName, alChildren.size
        )
        NavHostFragment.findNavController(this).navigate(action)
    }
    /**
     * The dialog cannot be cancelled from outside its layout, so only its two buttons close it.
     */
    private fun showLogoutDialog() {
        val dialog = Dialog(context!!, R.style.DialogStyle)
        val inflater = this.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.logout_dialog, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent window background lets the inflated layout supply the visible
        // background.
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(dialogView)
        val btnNo = dialogView.findViewById<Button>(R.id.btnDialogNo)
        val btnYes = dialogView.findViewById<Button>(R.id.btnDialogYes)
        btnNo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
            }
        })
        btnYes.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Logs out only when online, and otherwise opens the settings dialog. The dialog
                // is dismissed in both cases.
                if (isInternetAvailable()) {
                    callLogout(true)
                } else {
                    openSettingDialog()
                }
                dialog.dismiss()
            }
        })
        dialog.setCancelable(false)
        dialog.show()
    }
}
