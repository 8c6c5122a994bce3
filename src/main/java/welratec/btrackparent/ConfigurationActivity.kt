package welratec.btrackparent

import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import welratec.widget.BaseActivity

/**
 * First-run configuration: hosts the configuration graph (children, trips, points, map, done).
 * Its fragments share one ConfigurationViewModel, which they take from this activity's
 * ViewModelStore. Opened with the session's done flag set, it shows the done screen.
 */
class ConfigurationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration)
        if (helper.isDone && savedInstanceState == null) {
            (supportFragmentManager.findFragmentById(R.id.navHostConfigurationFragment) as NavHostFragment)
                .navController.navigate(R.id.doneFragment)
        }
    }
}
