package welratec.widget

import android.content.Context
import android.view.View
import androidx.appcompat.widget.PopupMenu

object PopUpMenu {
    fun showPopUpMenu(
        context: Context,
        menuRes: Int,
        anchor: View,
        gravity: Int
    ): PopupMenu {
        // The theme's popup menu style is used; the menu is returned already shown.
        val menu = PopupMenu(context, anchor, gravity)
        menu.menuInflater.inflate(menuRes, menu.menu)
        menu.show()
        return menu
    }
}
