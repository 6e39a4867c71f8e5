/*
 * Sends login, logout and expired-refresh-token signals as local broadcasts. Each signal is an
 * Intent that carries only one of the action strings below.
 */
package com.prirorio.base.di.services

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.prirorio.base.di.Service

open class Broadcaster(protected val context: Context) : Service() {

    /**
     * Receivers must register for these exact action strings to hear the matching send call.
     */
    companion object {
        const val LOGIN = "login"
        const val LOGOUT = "logout"
        const val EXPIRED_REFRESH_TOKEN = "expired_refresh_token"
    }

    override val type = "broadcaster"

    fun sendLogin() {
        val intent = Intent(LOGIN)
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun sendLogout() {
        val intent = Intent(LOGOUT)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun sendExpiredRefreshToken() {
        val intent = Intent(EXPIRED_REFRESH_TOKEN)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
