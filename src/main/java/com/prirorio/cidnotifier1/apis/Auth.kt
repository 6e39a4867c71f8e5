package com.prirorio.cidnotifier1.apis

import com.loopj.android.http.RequestParams
import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.http.HttpClient
import com.prirorio.base.di.services.http.Result

object Auth {

    fun sendCode(phone: String, callback: (Result) -> Unit) {
        (Injector.getInstance().get("http") as HttpClient).post(
                "http://203.0.113.10:6003/api/employee-auth/send-code",
                RequestParams().apply {
                    put("phone", phone)
                },
                callback
        )
    }
}
