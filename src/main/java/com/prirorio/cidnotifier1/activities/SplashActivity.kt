/*
 * Shows a splash layout for one second, then asks the OAuth manager whether a user is logged in
 * and opens the home or login screen to match. The OAuth manager is resolved before Firebase is
 * initialised and before the layout is set.
 */
package com.prirorio.cidnotifier1.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.FirebaseApp
import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.oauth.OAuthManager
import com.prirorio.cidnotifier1.R

class SplashActivity : AppCompatActivity() {

    private lateinit var oAuthManager: OAuthManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        init()
        FirebaseApp.initializeApp(this)
        setContentView(R.layout.activity_splash)
        Handler(Looper.getMainLooper()).postDelayed({
            oAuthManager.isLoggedIn {
                if (it) startActivity(Intent(this, HomeActivity::class.java))
                else startActivity(Intent(this, LoginActivity::class.java))
                // finish runs only once the login check answers, so the splash stays until then.
                finish()
            }
        }, 1000L)
    }

    private fun init() {
        initServices()
    }

    private fun initServices() {
        oAuthManager = Injector.instance.get<OAuthManager>("oauth")
    }
}
