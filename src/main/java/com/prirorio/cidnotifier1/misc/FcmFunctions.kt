/*
 * Keeps the saved "firebase_token" setting and the token registered through Fcm in step, posting
 * every Fcm call to the main looper.
 */
package com.prirorio.cidnotifier1.misc

import android.os.Handler
import android.os.Looper

import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.Settings
import com.prirorio.base.di.services.oauth.OAuthManager
import com.prirorio.cidnotifier1.apis.Fcm

object FcmFunctions {

    fun updateFcm(newDeviceToken: String) {
        val oldToken = Injector.instance.get<Settings>("settings").getString("firebase_token") ?: ""
        Handler(Looper.getMainLooper()).post {
            // The old token is unregistered first, and registration starts only in its completion
            // callback; a missing token is passed as an empty string.
            Fcm.unregister(oldToken) {
                registerFcm(newDeviceToken)
            }
        }
    }

    fun registerFcm(token: String) {
        // Saved before the login check, so the token is stored even when no user is logged in.
        Injector.instance.get<Settings>("settings").put("firebase_token", token)
        Injector.instance.get<OAuthManager>("oauth").isLoggedIn {
            if (!it) return@isLoggedIn
            Handler(Looper.getMainLooper()).post {
                Fcm.register(token) { }
            }
        }
    }

    fun unregisterFcm(callback: (() -> Unit)? = null) {
        val token = Injector.instance.get<Settings>("settings").getString("firebase_token") ?: ""
        // With no saved token nothing is posted, and callback is never invoked.
        if (token.isNotEmpty())
            Handler(Looper.getMainLooper()).post {
                Fcm.unregister(token) {
                    callback?.invoke()
                }
            }
    }

}
