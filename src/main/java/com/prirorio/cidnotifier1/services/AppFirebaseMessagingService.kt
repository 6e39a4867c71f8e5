/*
 * Turns incoming push messages into local notifications and app-wide events, but only while the
 * user is logged in. onMessageReceived checks the login state, reads the message's "type" and JSON
 * "data" fields, and handles post, new-login and logout messages. Each handler then calls
 * pushNotification to build and post the notification. Post notifications get ids from a shared
 * counter, so they stack up, while system messages reuse fixed ids and replace each other.
 * onNewToken forwards refreshed push tokens.
 */
package com.prirorio.cidnotifier1.services

import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.oauth.OAuthManager
import com.prirorio.base.utils.JSONUtils
import com.prirorio.cidnotifier1.AppBroadcaster
import com.prirorio.cidnotifier1.Constants
import com.prirorio.cidnotifier1.R
import com.prirorio.cidnotifier1.activities.ShowPostActivity
import com.prirorio.cidnotifier1.misc.FcmFunctions

import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

class AppFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Each post notification takes the next value, so the first is 3, the next 4, and so on.
     * Distinct ids keep earlier post notifications from being replaced.
     */
    private val lastNotificationId = AtomicInteger(2)

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {

        super.onMessageReceived(remoteMessage)

        val oAuthManager = Injector.instance.get<OAuthManager>("oauth")

        // The result arrives through a callback. When it is false, the message is dropped without
        // a notification.
        oAuthManager.isLoggedIn {

            if (!it) {

                return@isLoggedIn
            }

            remoteMessage!!.apply {

                val data = this.data

                val broadcaster = Injector.instance.get<AppBroadcaster>("broadcaster")

                // Messages without a "type" are ignored. A type not matched below also does
                // nothing.
                if (data != null && data["type"] != null) {

                    val type = data["type"]!!

                    // The "data" entry carries a JSON string whose fields depend on the type.
                    val json = JSONObject(data["data"])

                    when (type) {
                        "post" -> {
                            // Missing fields fall back to an empty string, so a post with no title
                            // still notifies with an empty body.
                            val id = JSONUtils.getString(json, "id", "")
                            val title = JSONUtils.getString(json, "title", "")

                            // Other parts of the app learn of the post before the notification is
                            // shown.
                            broadcaster.sendPostReceived(id)

                            val intent = Intent(this@AppFirebaseMessagingService, ShowPostActivity::class.java)
                            intent.putExtra(ShowPostActivity.POST_ID, id)
                            val notificationId = lastNotificationId.incrementAndGet()

                            // The parent stack is added so that going back from ShowPostActivity
                            // leads to its parent activity. The notification's id as request code
                            // keeps each notification's post apart.
                            val resultPendingIntent = TaskStackBuilder.create(this@AppFirebaseMessagingService).run {
                                addNextIntentWithParentStack(intent)
                                getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT)
                            }

                            pushNotification(
                                notificationId,
                                getString(R.string.new_post),
                                title,
                                Constants.NOTIFICATION_CHANNEL_POST,
                                resultPendingIntent,
                                getString(R.string.new_messages),
                                true
                            )
                        }
                        "newLogin" -> {
                            val message = JSONUtils.getString(json, "message", "")

                            // An empty message posts nothing. The fixed id means a newer login
                            // notice replaces the previous one.
                            if (message.isNotEmpty()) {
                                pushNotification(Constants.NOTIFICATION_ID_NEW_LOGIN, getString(R.string.new_login), message, Constants.NOTIFICATION_CHANNEL_SYSTEM)
                            }

                        }
                        "logout" -> {
                            val message = JSONUtils.getString(json, "message", "")
                            val notificationManager = NotificationManagerCompat.from(this@AppFirebaseMessagingService)
                            // This clears every notification from this app before the logout
                            // notice is posted. Reversing the order would also remove that notice.
                            notificationManager.cancelAll()

                            if (message.isNotEmpty()) {
                                pushNotification(Constants.NOTIFICATION_ID_LOGOUT, getString(R.string.logged_out), message, Constants.NOTIFICATION_CHANNEL_SYSTEM)
                            }

                            // The session ends only after the user has been told.
                            oAuthManager.logout()
                        }
                    }

                }
            }

        }
    }

    override fun onNewToken(token: String) {

        // The new token is handed to FcmFunctions, so the server can keep reaching this device.
        FcmFunctions.updateFcm(token)

    }

    /**
     * The defaults give no tap action, no grouping and no auto-dismissal, which is what the system
     * notices above use.
     */
    private fun pushNotification(
        id: Int,
        title: String,
        body: String,
        channelId: String,
        pendingIntent: PendingIntent? = null,
        group: String? = null,
        autoCancel: Boolean = false
    ) {

        val builder = NotificationCompat.Builder(this, channelId).run {
            setSmallIcon(R.drawable.ic_notification)
            setContentTitle(title)
            setContentText(body)
            setChannelId(channelId)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            // The values alternate between wait and vibrate times in milliseconds: wait 1s, buzz
            // 1s, pause 1s, buzz 1s, pause 1s.
            setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            setAutoCancel(autoCancel)

            pendingIntent?.apply {
                setContentIntent(pendingIntent)
            }

            group?.apply {
                // Only post notifications pass a group.
                setGroup(this)
                setGroupSummary(true)
            }

            // Returning the builder makes it the value of run.
            this
        }

        // Posting with an id already on screen updates that notification instead of adding
        // another.
        NotificationManagerCompat.from(this).notify(id, builder.build())

    }
}
