/*
 * Shows language items as radio buttons in a RecyclerView and hides any whose code
 * Utility.isLanguageAvailableInMobile rejects. The selected code starts as the language stored in
 * SessionHelper. Tapping a row's button stores that row's code in selectedLanguageCode and rebinds
 * every row, so only buttons with a matching code stay checked. addData replaces the whole list.
 */
package welratec.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView
import welratec.btrackparent.R
import welratec.extra.Utility
import welratec.global.SessionHelper
import welratec.model.AppLanguageItem

class AppLanguageAdapter(private val mContext: Context) :
        RecyclerView.Adapter<AppLanguageAdapter.LanguageHolder>() {
    private var alLanguage: ArrayList<AppLanguageItem> = ArrayList()

    /**
     * Callers can read this, but only a row click sets it; nothing in this adapter writes it back
     * to SessionHelper.
     */
    var selectedLanguageCode: String? =
            SessionHelper(mContext).getAppLanguage()
        private set

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageHolder {
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.lay_app_language, parent, false)
        return LanguageHolder(view)
    }

    override fun onBindViewHolder(holder: LanguageHolder, position: Int) {

        val appLanguageItem : AppLanguageItem = alLanguage[holder.adapterPosition]
        val languageCode = appLanguageItem.getLanguageCode()

        if(Utility.isLanguageAvailableInMobile(languageCode)){
            holder.rbLanguage.visibility = View.VISIBLE
            holder.rbLanguage.text = appLanguageItem.getLanguageName()

            // The comparison ignores case, so "EN" checks the row for "en". The !! expects a
            // non-null stored language; a null one throws here on the first visible row.
            holder.rbLanguage.isChecked = languageCode.equals(selectedLanguageCode!!,true)
            holder.rbLanguage.setOnClickListener {
                this.selectedLanguageCode = appLanguageItem.getLanguageCode()
                // Rebinds every row so the button that was checked before is cleared, because each
                // row's button stands alone.
                notifyDataSetChanged()
            }
        }else{
            // Hidden rows still count in getItemCount and keep their positions.
            holder.rbLanguage.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return alLanguage.size
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it appear only after another
     * notify call.
     */
    fun addData(alLanguage: ArrayList<AppLanguageItem>) {
        this.alLanguage = alLanguage
        notifyDataSetChanged()
    }

    inner class LanguageHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var rbLanguage: AppCompatRadioButton = itemView.findViewById(R.id.rbLanguage)
    }
}
