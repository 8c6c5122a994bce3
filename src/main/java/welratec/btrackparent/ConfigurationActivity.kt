package welratec.btrackparent

import android.os.Bundle
import welratec.widget.BaseActivity

/**
 * First-run configuration: hosts the configuration graph (children, trips, points, map, done).
 * Its fragments share one ConfigurationViewModel, which they take from this activity's
 * ViewModelStore.
 */
class ConfigurationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration)
    }
}
