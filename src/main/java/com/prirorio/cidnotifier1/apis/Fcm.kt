package com.prirorio.cidnotifier1.apis

import com.loopj.android.http.RequestParams
import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.http.HttpClient
import com.prirorio.base.di.services.http.Result

object Fcm {

    fun register(token: String, callback: (Result) -> Unit) {
        (Injector.getInstance().get("http") as HttpClient).post(
                "http://203.0.113.10:6003/api/fcm",
                RequestParams("token", token),
                callback
        )
    }

    fun unregister(token: String, callback: (Result) -> Unit) {
        (Injector.getInstance().get("http") as HttpClient).delete(
                "http://203.0.113.10:6003/api/fcm/" + token,
                null,
                callback
        )
    }
}
