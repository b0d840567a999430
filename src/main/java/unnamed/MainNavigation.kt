/*
 * Ties the main screen's two-page ViewPager2 to its bottom navigation in both directions: a tapped
 * item moves the pager, and a page that becomes selected checks the matching item, so the two stay
 * in step.
 */
package unnamed

import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.navigation.NavigationBarView
import com.quareto.battery_alarm.feature.MainActivity
import com.quareto.batteryhealth.R

/** The main screen's pages: the battery page, then the settings page. */
class MainPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    /**
     * Fixed at two; page positions 0 and 1 are also the bottom menu's item indexes.
     */
    override fun getItemCount() = 2

    override fun createFragment(position: Int): Fragment =
        if (position == 0) BatteryPinFragment() else SettingFragment()
}

/** Moves the pager to the page of the chosen navigation item. */
class NavItemSelectedListener(
    private val binding: ActivityMainBinding,
    private val activity: MainActivity,
) : NavigationBarView.OnItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Any item other than nav_setting maps to page 0; false jumps to the page without the
        // scroll animation.
        binding.viewPager.setCurrentItem(if (item.itemId == R.id.nav_setting) 1 else 0, false)
        return true
    }
}

/** Keeps the navigation's checked item on the pager's page. */
class PageChangeListener(private val activity: MainActivity) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        // Uses the page position as a menu index, so the menu's item order must match the page
        // order.
        activity.binding.bottomNav.menu.getItem(position).isChecked = true
    }
}
