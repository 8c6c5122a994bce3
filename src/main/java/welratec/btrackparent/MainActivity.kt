/*
 * Hosts the main screen. It binds a bottom navigation bar to the navigation host's controller and,
 * on resume, shows a support toast when a logged-in, online user has no base URL. Back presses are
 * ignored while a DashboardDetailFragment is in single mode.
 */
package welratec.btrackparent

import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import com.google.android.material.bottomnavigation.BottomNavigationView
import welratec.fragment.DashboardDetailFragment
import welratec.widget.BaseActivity

@Suppress("DEPRECATION")
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val fragment =
            supportFragmentManager.findFragmentById(R.id.navHostMainFragment) as NavHostFragment
        NavigationUI.setupWithNavController(
            findViewById<BottomNavigationView>(R.id.bottomView),
            NavHostFragment.findNavController(fragment)
        )
        // With the empty reselect listener, tapping the tab that is already selected triggers no
        // navigation.
        findViewById<BottomNavigationView>(R.id.bottomView).setOnNavigationItemReselectedListener { }
    }

    override fun onResume() {
        super.onResume()
        if (helper.checkLogin()) {
            if (isInternetAvailable().not()) {
                return
            } else {
                if (helper.getBaseUrl() == null || helper.getBaseUrl() == "") {
                    makeToast(resources.getString(R.string.please_contact_support_team))
                    return
                }
            }
        }
    }

    override fun onBackPressed() {
        val fragment =
            supportFragmentManager.findFragmentById(R.id.navHostMainFragment) as NavHostFragment?
        if (fragment != null) {
            val currentFragment =
                fragment.childFragmentManager.fragments[0]
            if (currentFragment is DashboardDetailFragment) {
                // While isSingle is true, back is swallowed. A null host fragment also swallows
                // it.
                if (!currentFragment.isSingle) {
                    super.onBackPressed()
                }
            } else {
                super.onBackPressed()
            }
        }
    }
}
