/*
 * Lists the buses of one schedule, each row showing the bus number, its validity range and an
 * emergency badge, and opens a driver details dialog when a row is tapped. The dialog shows the
 * bus number, driver name, driver number, licence number and the school number; tapping either
 * phone number hands it to the dialer, or shows a toast when the number is empty or "--". addData
 * sets the bus list and the school number together, and that one school number is shared by every
 * row's dialog. driverDialog holds only the dialog most recently built.
 */
package welratec.adapter

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import welratec.btrackparent.R
import welratec.model.TripItem

class TripBusInfoAdapter(
    private val mContext: Context
) :
    RecyclerView.Adapter<TripBusInfoAdapter.ViewHolder>() {


    private var busInfoList: ArrayList<TripItem.TripInfo.ScheduleInfo.BusInfo> = arrayListOf()
    /**
     * Set by addData and shown in the dialog of every bus, not per bus.
     */
    private var schoolNum: String = ""
    /**
     * Overwritten on each row tap, so it always refers to the latest dialog built.
     */
    private var driverDialog: Dialog? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(mContext)
                .inflate(R.layout.lay_schedule_bus_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val busInfo = busInfoList[position]
        holder.tvBusNum.text = busInfo.getBusNum()
        // Assigned first and then appended, so each bind resets the text; with validFrom "A" and
        // validTo "B" the row reads "<valid_from> A - <valid_to> B". Appending alone would keep
        // growing on recycled rows.
        holder.tvValidFromTo.text =
            mContext.getString(R.string.valid_from) + " " + busInfo.validFrom
        holder.tvValidFromTo.append(" - " + mContext.getString(R.string.valid_to) + " " + busInfo.validTo)
        // Both branches set visibility, so a recycled row shows the badge only when this bus is an
        // emergency one.
        if (busInfo.isEmergency)
            holder.tvEmergencyBus.visibility = View.VISIBLE
        else
            holder.tvEmergencyBus.visibility = View.GONE

        holder.layScheduleBus.setOnClickListener {
            showDriverInfoDialog(busInfo)
        }
    }

    /**
     * A new dialog is built on every tap; the layout is inflated with no parent because the dialog
     * provides the window. The title bar is removed and the window background made transparent so
     * only the layout's own background shows.
     */
    private fun showDriverInfoDialog(busInfo: TripItem.TripInfo.ScheduleInfo.BusInfo) {
        driverDialog = Dialog(mContext, R.style.MyDialogStyle)
        // The Inflater will take our XML file and turn it into a View object.
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.lay_driver_info_dialog, null)

        driverDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        driverDialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        driverDialog!!.setContentView(view)
        val tvBusNum: TextView = view.findViewById(R.id.tvDialogTitleDriver)
        val tvSchoolNum: TextView = view.findViewById(R.id.tvSchoolNum)
        val tvDriverName: TextView = view.findViewById(com.welratec.btrackparent.R.id.tvDriverName)
        val tvDriverNum: TextView = view.findViewById(R.id.tvDriverNum)
        val tvLicenceNum: TextView = view.findViewById(R.id.tvDriverLicense)
        tvSchoolNum.text = schoolNum
        tvBusNum.text = busInfo.getBusNum()
        tvDriverName.text = busInfo.getDriverName()
        tvDriverNum.text = busInfo.getDriverContactNo()
        tvLicenceNum.text = busInfo.getLicenceNo()

        // The listeners read the TextView text at tap time, so they dial whatever the dialog
        // currently shows.
        tvSchoolNum.setOnClickListener {
            moveToDialer(tvSchoolNum.text.toString())
        }

        tvDriverNum.setOnClickListener {
            moveToDialer(tvDriverNum.text.toString())
        }
        val btnOk: Button = view.findViewById(R.id.btnDialogOk)
        btnOk.setOnClickListener {
            driverDialog!!.dismiss()
        }
        // Cancelable, so back or a touch outside closes the dialog as well as the OK button.
        driverDialog!!.setCancelable(true)
        driverDialog!!.show()
    }

    /**
     * ACTION_DIAL only fills the dialer with the number; no call is placed. For "" or "--" (any
     * case) a toast appears instead; for "12345" the intent data is "tel:12345".
     */
    private fun moveToDialer(number: String) {
        val callIntent = Intent(Intent.ACTION_DIAL)
        if (number.isNotEmpty() && !number.equals("--", true)) {
            callIntent.data = Uri.parse("tel:" + number)
            mContext.startActivity(callIntent)
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.no_number), Toast.LENGTH_SHORT)
                .show()
        }
    }


    override fun getItemCount() = busInfoList.size

    /**
     * Both values are replaced before the redraw so rows and dialogs never mix an old list with a
     * new school number.
     */
    fun addData(
        infoArrayList: ArrayList<TripItem.TripInfo.ScheduleInfo.BusInfo>,
        schoolNum: String
    ) {
        busInfoList = infoArrayList
        this.schoolNum = schoolNum
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var layScheduleBus: ViewGroup = itemView.findViewById(R.id.lay_schedule_bus)
        var tvBusNum: AppCompatTextView = itemView.findViewById(R.id.tvBusNum)
        var tvEmergencyBus: AppCompatTextView = itemView.findViewById(R.id.tvEmergencyBus)
        var tvValidFromTo: AppCompatTextView = itemView.findViewById(R.id.tvValidFromTo)
    }

}
