/*
 * Shows the splash layout, waits a fixed 1.5 seconds, then opens MainActivity and closes itself.
 */
package com.quareto.battery_alarm.feature.splash

import android.annotation.SuppressLint
import android.content.Intent
import android.view.LayoutInflater
import com.quareto.battery_alarm.feature.MainActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.BaseViewModelActivity
import unnamed.SplashBinding

@SuppressLint("CustomSplashScreen")
class SplashActivity : BaseViewModelActivity<SplashViewModel, SplashBinding>(SplashViewModel::class) {

    override fun inflateBinding(inflater: LayoutInflater): SplashBinding {
        return SplashBinding.inflate(inflater)
    }

    override fun initUi() {
        // The wait runs in lifecycleScope, so if the activity is destroyed during the 1500 ms
        // delay, MainActivity is never started.
        lifecycleScope.launch {
            delay(1500)
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            // Finishing removes the splash from the back stack, so pressing Back in MainActivity
            // does not return here.
            finish()
        }
    }

}
