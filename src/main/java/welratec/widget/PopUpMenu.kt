package welratec.widget

import android.content.Context
import android.view.View
import androidx.appcompat.widget.PopupMenu

object PopUpMenu {
    fun showPopUpMenu(
        context: Context,
        menuLayout: Int,
        anchor: View,
        gravity: Int
    ): PopupMenu {
        // Zero style attribute and style resource use the default popup style; the menu is
        // returned already shown.
        val menu = PopupMenu(context, anchor, gravity, 0, 0)
        menu.menuInflater.inflate(menuLayout, menu.menu)
        menu.show()
        return menu
    }
}
