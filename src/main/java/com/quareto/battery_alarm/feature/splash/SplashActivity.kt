package com.quareto.battery_alarm.feature.splash

import android.annotation.SuppressLint
import android.content.Intent
import android.view.LayoutInflater
import com.quareto.battery_alarm.feature.MainActivity
import unnamed.BindingActivity
import unnamed.SplashBinding
import unnamed.delay
import unnamed.launch
import unnamed.lifecycleScope

@SuppressLint("CustomSplashScreen")
class SplashActivity : BindingActivity<SplashBinding, SplashViewModel>(SplashViewModel::class) {

    override fun inflateBinding(inflater: LayoutInflater): SplashBinding {
        val binding = SplashBinding.inflate(inflater)
        return binding
    }

    override fun initUi() {
        // The delay runs in lifecycleScope, so if the activity is destroyed within the 1500 ms,
        // MainActivity is never started. finish() keeps the splash off the back stack.
        lifecycleScope.launch {
            delay(1500)
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            finish()
        }
    }

}
