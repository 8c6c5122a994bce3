/*
 * Shows a final screen with the parent's name. Its Done button clears helper.isDone, starts
 * MainActivity and then finishes the activity that hosts this fragment.
 */
package welratec.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

import welratec.btrackparent.MainActivity
import welratec.btrackparent.R
import welratec.widget.BaseFragment

class DoneFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_done, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.tvParentName).apply { this.text = helper.parentName }

        requireView().findViewById<AppCompatButton>(R.id.btnDone).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // The flag is cleared before MainActivity starts.
                helper.isDone = false
                val intent = Intent(context,MainActivity::class.java)
                startActivity(intent)
                // Finishing the current activity removes it from the back stack, so Back from
                // MainActivity does not return to this screen.
                mContext.finish()
            }
        })
    }
}
