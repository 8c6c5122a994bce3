/*
 * Keeps a mutable child counter and configure item list across configuration changes.
 */
package welratec.widget

import androidx.lifecycle.ViewModel
import welratec.model.ConfigureItem

class ConfigurationViewModel : ViewModel() {

    var configuredChildCounter = 0
    var configureItemList = ArrayList<ConfigureItem>()
}
