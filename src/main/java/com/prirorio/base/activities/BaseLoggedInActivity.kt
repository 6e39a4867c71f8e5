/*
 * Base for screens that need a signed-in user: each instance listens through LocalBroadcastManager
 * for logout and expired-refresh-token broadcasts and finishes itself when one arrives. The
 * receiver is registered in onCreate and removed in onDestroy. onResume and onPause track whether
 * this instance is in the foreground, so only the visible activity opens the login screen that
 * getLoginActivityClass names.
 */
package com.prirorio.base.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.prirorio.base.di.services.Broadcaster

abstract class BaseLoggedInActivity : BaseActivity() {
    
    /**
     * Set in setupBroadcastReceiver during onCreate; onDestroy unwraps it with !!, so it must be
     * non-null by then.
     */
    private var broadcastReceiver : BroadcastReceiver? = null
    /**
     * True only between onResume and onPause.
     */
    private var isCurrentActivity : Boolean = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBroadcastReceiver()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver!!)
    }
    
    override fun onPause() {
        super.onPause()
        isCurrentActivity = false
    }
    
    override fun onResume() {
        super.onResume()
        isCurrentActivity = true
    }
    
    private fun setupBroadcastReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Broadcaster.LOGOUT || intent.action == Broadcaster.EXPIRED_REFRESH_TOKEN) {
                    // With two logged-in activities stacked, only the resumed top one launches
                    // login, and both still finish.
                    if (isCurrentActivity) {
                        val loginActivityClass = getLoginActivityClass()
                        val loginIntent = Intent(this@BaseLoggedInActivity, loginActivityClass)
                        startActivity(loginIntent)
                    }
                    finish()
                }
            }
        }
        
        // The filter admits only the two actions checked in onReceive.
        val filter = IntentFilter()
        filter.addAction(Broadcaster.LOGOUT)
        filter.addAction(Broadcaster.EXPIRED_REFRESH_TOKEN)
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver!!, filter)
    }
    
    protected abstract fun getLoginActivityClass() : Class<*>
}
