/*
 * Wraps the server's mobile post endpoints: a filtered, paged listing, fetching one post by id,
 * and marking a post read. Each call fetches the HTTP client from the injector and hands the
 * result to the caller's callback unchanged.
 */
package com.prirorio.cidnotifier1.apis

import com.loopj.android.http.RequestParams
import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.http.HttpClient
import com.prirorio.base.di.services.http.Result
import com.prirorio.cidnotifier1.Constants

import java.util.Date

object Post {

    fun list(keyword: String, from: Date?, to: Date?, offset: Int, length: Int,
             callback: (Result) -> Unit) {
        Injector.instance.get<HttpClient>("http").get(
                Constants.API_URL + "/mobile/post",
                RequestParams().apply {
                    put("keyword", keyword)
                    // A null bound is left out of the query entirely rather than sent as an empty
                    // value; the keyword, offset and length are always sent.
                    if (from != null) {
                        put("from", Constants.DATETIME_PARSER.format(from))
                    }
                    if (to != null) {
                        put("to", Constants.DATETIME_PARSER.format(to))
                    }
                    put("offset", offset)
                    put("length", length)
                },
                callback
        )
    }

    fun get(id: String, callback: (Result) -> Unit) {
        Injector.instance.get<HttpClient>("http").get(
                Constants.API_URL + "/mobile/post/" + id,
                null,
                callback
        )
    }

    /**
     * Here the id travels as a postId form field, whereas get puts it in the URL path.
     */
    fun markRead(id: String, callback: (Result) -> Unit) {
        Injector.instance.get<HttpClient>("http").post(
                Constants.API_URL + "/mobile/post/mark-read",
                RequestParams("postId", id),
                callback
        )
    }
}
