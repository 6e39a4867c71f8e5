/*
 * Base for activities that need no login; before any resources load, it swaps in a context whose
 * configuration uses the Arabic locale and sets the JVM default locale too.
 */
package com.prirorio.cidnotifier1.abstraction

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

abstract class BaseActivity: AppCompatActivity() {
    // Forces the Arabic locale for the activity's resources
    override fun attachBaseContext(base: Context?) {
        val locale = Locale("ar")
        Locale.setDefault(locale)
        val config = base!!.resources.configuration
        // Copying the current configuration keeps every other device setting and changes only the
        // locale.
        val newConfig = Configuration(config)
        newConfig.setLocale(locale)
        super.attachBaseContext(base.createConfigurationContext(newConfig))
    }
}
