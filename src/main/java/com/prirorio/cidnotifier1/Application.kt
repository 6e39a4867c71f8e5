/*
 * Supplies the services that BaseApplication builds through its create* hooks: an HTTP client that
 * turns server JSON into Result objects, an OAuth manager that turns a successful token Result
 * into an AccessToken, constants, logout callbacks and the AppBroadcaster. The token path runs
 * through both of the first two: parseResult copies the whole token response into Result.extra,
 * and parseAccessToken reads access_token, refresh_token and expires_in from there. Startup pins
 * the locale to Arabic, both in attachBaseContext and again in onCreate. On Android O and later it
 * also registers two notification channels.
 */
package com.prirorio.cidnotifier1

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build

import androidx.annotation.RequiresApi

import com.google.firebase.messaging.FirebaseMessaging
import com.prirorio.base.BaseApplication
import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.Broadcaster
import com.prirorio.base.di.services.Callbacks
import com.prirorio.base.di.services.http.HttpClient
import com.prirorio.base.di.services.http.Result
import com.prirorio.base.di.services.oauth.AccessToken
import com.prirorio.base.di.services.oauth.OAuthManager
import com.prirorio.base.utils.JSONUtils
import com.prirorio.cidnotifier1.misc.FcmFunctions

import java.util.Locale

import org.json.JSONObject

class Application : BaseApplication() {
    override fun onCreate() {
        super.onCreate()
        forceRtl()

        // Notification channels exist only from API 26, so this check matches the @RequiresApi on
        // setupNotificationChannels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupNotificationChannels()
        }
    }


    // sub-classing Application class and overriding attachBaseContext method
    override fun attachBaseContext(base: Context?) {
        // Wraps the base context in one configured for Arabic, so resources resolve in that locale
        // from the start. The !! throws if base is null.
        val locale = Locale("ar")
        Locale.setDefault(locale)
        val resources = base!!.resources
        val configuration = resources.configuration
        val newConfiguration = Configuration(configuration)
        newConfiguration.setLocale(locale)
        super.attachBaseContext(base.createConfigurationContext(newConfiguration))
    }

    override fun createAuthManager(injector: Injector): OAuthManager {
        return object : OAuthManager(applicationContext, injector.get<HttpClient>("http"),
                injector.get<Broadcaster>("broadcaster"),
                injector.get<com.prirorio.base.di.services.Constants>("constants"),
                injector.get<Callbacks>("callbacks")) {
            override val endPoint: String = Constants.BASE_URL + "/connect/token"

            override fun parseAccessToken(result: Result): AccessToken? {
                // Any success value other than 1 yields no token. Expiry is absolute milliseconds:
                // expires_in 3600 gives now plus 3,600,000, and a missing expires_in makes the
                // token expire at once.
                return if (result.success != 1) null
                else AccessToken(result.extra?.get("access_token") as String? ?: "",
                        result.extra?.get("refresh_token") as String? ?: "",
                        System.currentTimeMillis() + 1000 * (result.extra?.get("expires_in") as Int? ?: 0))
            }
        }
    }

    override fun createHttpClient(injector: Injector): HttpClient {
        return object : HttpClient(injector.get<com.prirorio.base.di.services.Constants>("constants"), applicationContext) {
            override fun parseResult(response: JSONObject?): Result {
                val result = Result()
                // success starts at 1. Any exception, including the one thrown deliberately for a
                // null body, flips it to 0 with a generic message. Fields assigned before the
                // failure, such as code, stay set.
                try {
                    result.success = 1
                    if (response == null) throw NullPointerException()

                    // Token replies carry access_token at the top level and are copied whole into
                    // extra. Every other reply must have code, messages and an extra object, or it
                    // counts as a failure.
                    if (response.has("access_token")) {
                        result.extra = JSONUtils.toMap(response)
                    } else {
                        result.code = response.getInt("code")
                        val jsonArray = response.getJSONArray("messages")
                        result.messages = (0 until jsonArray.length()).map { jsonArray.getString(it) }.toTypedArray()

                        result.extra = JSONUtils.toMap(response.getJSONObject("extra"))
                    }
                } catch (e: Exception) {
                    result.success = 0
                    result.messages = arrayOf("Unknown error occurred.")
                }

                return result
            }

            override fun parseError(response: JSONObject?): Result {
                val result = Result()
                // Always a failure. code and messages come from the body when present, and a null
                // or malformed body leaves only the generic message.
                result.success = 0
                try {
                    if (response == null) throw NullPointerException()

                    result.code = response.getInt("code")

                    val jsonArray = response.getJSONArray("messages")
                    result.messages = (0 until jsonArray.length())
                            .map { jsonArray.getString(it) }.toTypedArray()
                } catch (e: Exception) {
                    result.messages = arrayOf("Unknown error occurred.")
                }

                return result
            }

            override fun parseError(response: String?): Result {
                val result = Result()
                result.success = 0
                // Non-JSON error text becomes the single message. A null value falls back to the
                // localized unknown_error string.
                result.messages = arrayOf(response ?: this@Application.getString(R.string.unknown_error))
                return result
            }
        }
    }

    override fun createConstants(): com.prirorio.base.di.services.Constants {
        return object : com.prirorio.base.di.services.Constants() {
            override val sharedPrefsFileName: String
                get() = "com.prirorio.cidnotifier"
            override val versionCode: Int
                get() = 5
        }
    }

    override fun createCallbacks(): Callbacks {
        return object : Callbacks() {
            override fun onLoggingOut(done: () -> Unit) {
                // Unsubscribes from the post topic, then passes the base logout to unregisterFcm
                // as its callback. As a result, done runs only after that callback fires.
                FirebaseMessaging.getInstance().unsubscribeFromTopic("post")
                FcmFunctions.unregisterFcm {
                    super.onLoggingOut(done)
                }
            }
        }
    }

    override fun createBroadcaster(injector: Injector): Broadcaster {
        // The injector argument isn't used, because the broadcaster needs only the application
        // context.
        return AppBroadcaster(applicationContext)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun setupNotificationChannels() {
        // Create the NotificationChannel
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        // Both channels share the default importance, and only the posts channel gets a
        // description. Re-creating a channel with an existing ID on later launches updates its
        // name and description but keeps settings the user has changed.
        val channel = NotificationChannel(Constants.NOTIFICATION_CHANNEL_POST, getString(R.string.posts), importance)
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        val notificationManager = getSystemService(NotificationManager::class.java)
        channel.description = getString(R.string.shows_post_notifications)
        notificationManager.createNotificationChannel(channel)

        val systemChannel = NotificationChannel(Constants.NOTIFICATION_CHANNEL_SYSTEM, getString(R.string.other_notifications), importance)
        notificationManager.createNotificationChannel(systemChannel)
    }

    private fun forceRtl() {
        // Applies the Arabic locale again, this time to the application context's resources after
        // creation. Arabic is a right-to-left language, so layouts resolve RTL.
        val locale = Locale("ar")
        Locale.setDefault(locale)
        val resources = this.resources
        val configuration = resources.configuration
        val newConfiguration = Configuration(configuration)
        newConfiguration.setLocale(locale)
        applicationContext.resources.updateConfiguration(
                newConfiguration, applicationContext.resources.displayMetrics
        )
    }
}
