/*
 * Asks the server to send a code to a phone number, posting it as the phone field; the response is
 * handed unchanged to the caller's callback.
 */
package com.prirorio.cidnotifier1.apis

import com.loopj.android.http.RequestParams
import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.http.HttpClient
import com.prirorio.base.di.services.http.Result
import com.prirorio.cidnotifier1.Constants

object Auth {

    fun sendCode(phone: String, callback: (Result) -> Unit) {
        Injector.instance.get<HttpClient>("http").post(
                Constants.API_URL + "/employee-auth/send-code",
                RequestParams().apply {
                    put("phone", phone)
                },
                callback
        )
    }
}
