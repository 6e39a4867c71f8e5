/*
 * Manages a token obtained with the password grant and renewed with the refresh-token grant. Both
 * requests are posted to the subclass's endPoint, and the subclass's parseAccessToken turns each
 * response into a token. The token is loaded from shared preferences at construction and written
 * back after each login, refresh and logout. getAccessToken returns the stored token while it is
 * unexpired; otherwise it starts one refresh and queues every caller that arrives before it
 * finishes. Logout waits for callBacks.onLoggingOut before it clears the token and broadcasts.
 */
package com.prirorio.base.di.services.oauth

import android.content.Context

import com.loopj.android.http.RequestParams
import com.prirorio.base.di.Service
import com.prirorio.base.di.services.Broadcaster
import com.prirorio.base.di.services.Callbacks
import com.prirorio.base.di.services.Constants
import com.prirorio.base.di.services.http.HttpClient
import com.prirorio.base.di.services.http.Result

import java.util.ArrayList
import java.util.Calendar

abstract class OAuthManager(private val context:Context,
                            private val httpClient:HttpClient,
                            private val broadcaster:Broadcaster,
                            private val constants: Constants,
                            private val callBacks: Callbacks) : Service() {
    /**
     * Set by loadAccessToken during init; the !! in isAccessTokenValid and refresh rely on it
     * being non-null.
     */
    private var accessToken:AccessToken? = null
    /**
     * Null means no refresh is in flight; otherwise it holds the callbacks waiting for the running
     * refresh.
     */
    private var pendingAccessTokenCallbacks:MutableList<(String)->Unit>? = null
    override val type = "oauth"

    init {
        loadAccessToken()
    }

    protected abstract val endPoint:String
    /**
     * Returning null tells login to report "Unknown error." instead of storing a token.
     */
    protected abstract fun parseAccessToken(result:Result):AccessToken?

    private fun isAccessTokenValid():Boolean {
        // The token is valid only while the current time is strictly before expiration, so a token
        // with expiration 0 always counts as expired.
        return Calendar.getInstance().timeInMillis < accessToken!!.expiration
    }

    fun login(username:String,
              password:String,
              callback:(success:Boolean, error:String)->Unit) {
        val params = RequestParams()
        params.put("username", username)
        params.put("password", password)
        params.put("grant_type", "password")
        httpClient.post(endPoint, params, {
            if (it.success == 1) {
                // The elvis return@post reports failure and leaves the lambda without storing,
                // persisting or broadcasting anything.
                accessToken = parseAccessToken(it) ?: return@post callback(false, "Unknown error.")
                writeAccessToken()
                broadcaster.sendLogin()
                callback(true, "")
            } else {
                // The caller gets the server's first message, or a fallback when the server sent
                // none.
                callback(false, if (it.messages.isNotEmpty()) { it.messages[0] } else { "Unknown error." })
            }
        }, true)
    }

    fun isLoggedIn(callback:(loggedIn:Boolean)->Unit) {
        // Any non-zero expiration counts as logged in, even a past one; getAccessToken then
        // refreshes it. Logout sets the expiration to 0.
        val loggedIn = (accessToken?.expiration ?: 0L) != 0L
        // onLoggedIn runs only after the caller's callback has returned.
        callback(loggedIn).also { if (loggedIn) callBacks.onLoggedIn() }
    }

    fun getAccessToken(callback:(accessToken:String)->Unit) {
        // Example: the token has expired. The first caller creates the list, starts refresh and
        // queues itself. A second caller before the response only queues itself. Both then receive
        // the new value, or "" if the refresh failed.
        if (isAccessTokenValid()) {
            callback(accessToken?.value ?: "")
        } else {
            // Check to see if a refresh has been requested already and create the basic register callback container
            if (pendingAccessTokenCallbacks == null) {
                pendingAccessTokenCallbacks = ArrayList()
                // Perform the actual refresh
                refresh {
                    for (pendingCallback in pendingAccessTokenCallbacks!!) {
                        pendingCallback(if (it) { accessToken?.value ?: "" } else { "" })
                    }
                    pendingAccessTokenCallbacks!!.clear()
                    // Resetting to null lets the next request for an expired token start a new
                    // refresh.
                    pendingAccessTokenCallbacks = null
                }
            }
            // Add the callback to the pending list of callbacks
            pendingAccessTokenCallbacks!!.add(callback)
        }
    }

    fun logout(callback: (()->Unit)? = null) {
        callBacks.onLoggingOut {
            // An expiration of 0 makes isLoggedIn report false and makes isAccessTokenValid fail.
            accessToken = AccessToken("", "", 0)
            writeAccessToken()
            callBacks.onLoggedOut()
            broadcaster.sendLogout()
            callback?.invoke()
        }
    }

    private fun refresh(callback:(success:Boolean)->Unit) {
        val params = RequestParams()
        // Sends whatever refresh token is stored, which is "" after logout or on first launch.
        params.put("refresh_token", accessToken!!.refreshToken)
        params.put("grant_type", "refresh_token")
        httpClient.post(endPoint, params, {
            if (it.success == 1) {
                accessToken = parseAccessToken(it)
                writeAccessToken()
                callback(true)
            } else {
                callback(false)
                // On failure, waiting callers receive false before the logout broadcast; the
                // stored token is left unchanged.
                broadcaster.sendLogout()
            }
        }, true)
    }

    private fun loadAccessToken() {
        val prefs = context.getSharedPreferences(constants.sharedPrefsFileName, Context.MODE_PRIVATE)
        // Missing keys yield "" and 0, so a first launch looks logged out and expired.
        accessToken =
            AccessToken(prefs.getString("accessToken.accessToken", ""),
                prefs.getString("accessToken.refreshToken", ""),
                prefs.getLong("accessToken.expiration", 0))
    }

    private fun writeAccessToken() {
        // apply persists asynchronously under the same keys loadAccessToken reads; a null token is
        // stored as empty strings and 0.
        context.getSharedPreferences(constants.sharedPrefsFileName, Context.MODE_PRIVATE).edit()
            .putString("accessToken.accessToken", if (accessToken == null) "" else accessToken!!.value)
            .putString("accessToken.refreshToken", if (accessToken == null) "" else accessToken!!.refreshToken)
            .putLong("accessToken.expiration", accessToken?.expiration ?: 0)
            .apply()
    }
}
