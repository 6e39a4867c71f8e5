/*
 * Base for screens that need a signed-in user; it returns LoginActivity from getLoginActivityClass
 * for the inherited BaseLoggedInActivity and rebuilds the context with the Arabic locale as
 * BaseActivity does.
 */
package com.prirorio.cidnotifier1.abstraction

import android.content.Context
import android.content.res.Configuration
import com.prirorio.base.activities.BaseLoggedInActivity
import com.prirorio.cidnotifier1.activities.LoginActivity
import java.util.Locale

abstract class LoggedInActivity : BaseLoggedInActivity() {
    override fun getLoginActivityClass(): Class<*> = LoginActivity::class.java

    // Forces the Arabic locale for the activity's resources
    override fun attachBaseContext(base: Context?) {
        val locale = Locale("ar")
        Locale.setDefault(locale)
        val config = base!!.resources.configuration
        val newConfig = Configuration(config)
        newConfig.setLocale(locale)
        super.attachBaseContext(base.createConfigurationContext(newConfig))
    }
}
