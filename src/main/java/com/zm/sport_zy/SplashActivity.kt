package com.zm.sport_zy

import android.content.Intent
import android.os.Bundle
import com.zm.sdk.launcher.componen.ZLauncherActivity

/** The app's launcher screen: the launcher's consent flow, then the main screen. */
class SplashActivity : ZLauncherActivity() {
    override fun onCreateNew(savedInstanceState: Bundle?) {}

    override fun jumpToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
