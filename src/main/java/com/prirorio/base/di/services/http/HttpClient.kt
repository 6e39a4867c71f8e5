/*
 * Sends GET, POST, PUT and DELETE requests through a JSON response handler and passes each outcome
 * to a callback as a Result. The four verb methods all go through perform, which asks the
 * OAuthManager registered under "oauth" whether a user is logged in. When one is, perform fetches
 * a token before sendRequest adds the client headers and the bearer header. Subclasses decide how
 * successful and failed responses become Results.
 */
package com.prirorio.base.di.services.http

import android.content.Context
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.loopj.android.http.ResponseHandlerInterface
import com.prirorio.base.di.Injector
import com.prirorio.base.di.Service
import com.prirorio.base.di.services.Constants
import com.prirorio.base.di.services.oauth.OAuthManager
import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.entity.StringEntity
import cz.msebera.android.httpclient.message.BasicHeader
import org.json.JSONObject

abstract class HttpClient(private val constants: Constants, private val context: Context) : Service() {
    override val type = "http"

    /**
     * One client instance is reused for every request this service sends.
     */
    private val client = AsyncHttpClient()

    fun get(url: String, params: RequestParams?, callback: ((Result) -> Unit)?, forceUnauthenticated: Boolean = false) {
        perform("get", url, params, callback, forceUnauthenticated)
    }

    fun delete(url: String, params: RequestParams?, callback: ((Result) -> Unit)?, forceUnauthenticated: Boolean = false) {
        perform("delete", url, params, callback, forceUnauthenticated)
    }

    fun post(url: String, params: RequestParams?, callback: ((Result) -> Unit)?, forceUnauthenticated: Boolean = false) {
        perform("post", url, params, callback, forceUnauthenticated)
    }

    fun put(url: String, params: RequestParams?, callback: ((Result) -> Unit)?, forceUnauthenticated: Boolean = false) {
        perform("put", url, params, callback, forceUnauthenticated)
    }

    fun perform(method: String, url: String, params: RequestParams?, callback: ((Result) -> Unit)?, forceUnauthenticated: Boolean) {
        // The manager is looked up at call time, so an OAuthManager must be registered under the
        // default key before any request; otherwise get throws.
        val manager = Injector.instance.get<OAuthManager>("oauth")

        // Successful JSON-object responses go to parseResult. Failures go to the JSON or the text
        // parseError, depending on whether the body parsed as a JSON object.
        val handler = object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                val result = parseResult(response)
                callback?.invoke(result)
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                val result = parseError(errorResponse)
                callback?.invoke(result)
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {
                val result = parseError(responseString)
                callback?.invoke(result)
            }
        }

        manager.isLoggedIn { loggedIn ->
            if (loggedIn && ! forceUnauthenticated) {
                manager.getAccessToken { token ->
                    // An empty token means no request is sent; callback gets an error instead.
                    if (token.isNotEmpty()) {
                        sendRequest(method, url, params, token, handler)
                    } else {
                        // The cast selects the String overload of parseError, since a bare null
                        // would match both overloads.
                        callback?.invoke(parseError(null as String?))
                    }
                }
            } else {
                sendRequest(method, url, params, null, handler)
            }
        }
    }

    /**
     * Subclasses turn response bodies into Results; either parseError may receive null.
     */
    protected abstract fun parseResult(response: JSONObject?) : Result
    protected abstract fun parseError(response: JSONObject?) : Result
    protected abstract fun parseError(response: String?) : Result

    internal fun sendRequest(method: String, url: String, params: RequestParams?, accessToken: String?, responseHandler: ResponseHandlerInterface) {
        val headers = arrayListOf<Header>()

        headers.add(BasicHeader("Client-Type", "android"))
        // For a versionCode of 12, the header value is "12".
        headers.add(BasicHeader("Client-Version", constants.versionCode.toString()))
        // A null token, as from the logged-out branch of perform, adds no Authorization header.
        accessToken?.let {
            headers.add(BasicHeader("Authorization", "Bearer $accessToken"))
        }

        // Method names must be lowercase. Any other string matches no branch, so nothing is sent
        // and the callback never runs.
        when (method) {
            "get" -> client.get(context, url, headers.toTypedArray(), params, responseHandler)
            "post" -> client.post(context, url, headers.toTypedArray(), params, "application/x-www-form-urlencoded", responseHandler)
            "put" -> {
                try {
                    // PUT sends the params' string form as the body instead of passing
                    // RequestParams; null params give an empty body.
                    val entity = StringEntity(params?.toString() ?: "")
                    client.put(context, url, headers.toTypedArray(), entity, "application/x-www-form-urlencoded", responseHandler)
                } catch (e: Exception) {
                    // If the entity cannot be built, the error is only printed and no request is
                    // sent.
                    e.printStackTrace()
                }
            }
            "delete" -> client.delete(context, url, headers.toTypedArray(), params, responseHandler)
        }
    }
}
