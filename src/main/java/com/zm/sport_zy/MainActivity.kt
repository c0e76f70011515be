/*
 * Puts ZyMainFragment in the activity's content on first creation.
 */
package com.zm.sport_zy

import android.os.Bundle
import com.zm.common.BaseActivity
import com.zm.sport_zy.fragment.ZyMainFragment

/** The main screen: holds ZyMainFragment and its tabs. */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On restore the fragment manager recreates ZyMainFragment itself; adding another would
        // stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, ZyMainFragment()).commit()
        }
    }
}
