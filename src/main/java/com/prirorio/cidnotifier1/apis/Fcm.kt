/*
 * Registers an FCM token with the server by posting it as the token field. It unregisters the
 * token with a DELETE that carries the token in the URL path and has no parameters. Each result
 * goes to the caller's callback.
 */
package com.prirorio.cidnotifier1.apis

import com.loopj.android.http.RequestParams
import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.http.HttpClient
import com.prirorio.base.di.services.http.Result
import com.prirorio.cidnotifier1.Constants

object Fcm {

    fun register(token: String, callback: (Result) -> Unit) {
        Injector.instance.get<HttpClient>("http").post(
                Constants.API_URL + "/fcm",
                RequestParams("token", token),
                callback
        )
    }

    fun unregister(token: String, callback: (Result) -> Unit) {
        Injector.instance.get<HttpClient>("http").delete(
                Constants.API_URL + "/fcm/" + token,
                null,
                callback
        )
    }
}
