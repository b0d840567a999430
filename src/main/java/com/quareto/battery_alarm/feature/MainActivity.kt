/*
 * Builds the main screen: inflates the layout into a binding, checks the usage-stats app op and,
 * if it is not allowed, shows a dialog whose confirm action opens the usage access settings. Back
 * presses return the pager to page 0 before finishing. The bottom navigation and a pager that
 * cannot be swiped are wired to listeners that receive the binding or this activity.
 */
package com.quareto.battery_alarm.feature

import android.app.AppOpsManager
import android.content.pm.PackageManager
import android.view.LayoutInflater
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentContainerView
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.quareto.batteryhealth.R
import unnamed.ActivityMainBinding
import unnamed.BaseViewModelActivity
import unnamed.BatterySettingsRepository
import unnamed.MainPagerAdapter
import unnamed.NavItemSelectedListener
import unnamed.PageChangeListener
import unnamed.applyWindowInsets
import unnamed.showDialog

class MainActivity : BaseViewModelActivity<MainViewModel, ActivityMainBinding>(MainViewModel::class) {
    lateinit var settingsRepository: BatterySettingsRepository

    companion object {
        const val START_PAGE = 0
    }

    override fun inflateBinding(inflater: LayoutInflater): ActivityMainBinding {
        // Inflated without a parent, so the root must itself be the ConstraintLayout that the
        // binding wraps.
        val view = inflater.inflate(R.layout.activity_main, null, false)
        // id of the view that is checked, reported when it is missing
        var id = R.id.bottomNav
        val bottomNav = ViewBindings.findChildViewById<BottomNavigationView>(view, R.id.bottomNav)
        if (bottomNav != null) {
            val root = view as ConstraintLayout
            // The id moves forward before each lookup, so a missing container reports
            // mainContainer and a missing pager reports viewPager.
            id = R.id.mainContainer
            // The container is only checked for presence; it is not passed into the binding.
            if (ViewBindings.findChildViewById<FragmentContainerView>(view, R.id.mainContainer) != null) {
                id = R.id.viewPager
                val viewPager = ViewBindings.findChildViewById<ViewPager2>(view, R.id.viewPager)
                if (viewPager != null) {
                    return ActivityMainBinding(root, bottomNav, viewPager)
                }
            }
        }
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun setupViews() {
        val hasUsageStatsPermission = isUsageAccessGranted()

        // Access is checked only here, each time setupViews runs.
        if (!hasUsageStatsPermission) {
            showDialog(this) {
                title = "Please grant usage permission!"

                onConfirm = UsageSettingsAction(this@MainActivity)
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // From any other page the pager jumps back to page 0 without animation; only a
                // back press on page 0 finishes the activity.
                if (binding.viewPager.currentItem != 0) {
                    binding.viewPager.setCurrentItem(0, false)
                } else {
                    finish()
                }
            }
        })

        applyWindowInsets(window.decorView.rootView)

        with(binding) {
            bottomNav.setupNavView()
            viewPager.setupViewPager()
        }
    }

    private fun isUsageAccessGranted(): Boolean {
        return try {
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            val appOps = getSystemService(APP_OPS_SERVICE) as AppOpsManager
            // Only MODE_ALLOWED counts as granted; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all
            // return false.
            val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName)
            mode == AppOpsManager.MODE_ALLOWED
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun BottomNavigationView.setupNavView() {
        // Clearing the tint list shows the menu icons in their own colors.
        itemIconTintList = null

        this.setOnItemSelectedListener(NavItemSelectedListener(binding, this@MainActivity))
    }

    private fun ViewPager2.setupViewPager() {
        // Swiping is off, so pages change only through code such as the back handler above.
        isUserInputEnabled = false
        adapter = MainPagerAdapter(this@MainActivity)
        // Keeps one page on each side of the current one alive.
        offscreenPageLimit = 1
        registerOnPageChangeCallback(PageChangeListener(this@MainActivity))
    }
}
