/*
 * Plays the push provider's part by calling AppFirebaseMessagingService's onNewToken and
 * onMessageReceived directly, after a SplashActivity has set the app up. Each message carries a
 * "type" and a JSON "data" string. Effects are read from three places: the stored token in
 * settings, the API's /api/fcm register and delete request counts, and the notifications held by
 * the shadowed NotificationManager. Signing in through TestApi decides whether tokens are
 * registered and whether messages are acted on.
 */
package com.prirorio.cidnotifier1

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.Settings
import com.prirorio.base.di.services.oauth.OAuthManager
import com.prirorio.cidnotifier1.activities.HomeActivity
import com.prirorio.cidnotifier1.activities.LoginActivity
import com.prirorio.cidnotifier1.activities.ShowPostActivity
import com.prirorio.cidnotifier1.activities.SplashActivity
import com.prirorio.cidnotifier1.services.AppFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The test does Play services' part: it hands the app's messaging service messages and new tokens. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * This is the app's notification manager; its shadow lists the notifications the app has
     * posted.
     */
    private val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
    private lateinit var service: AppFirebaseMessagingService

    @Before
    fun startApp() {
        TestApi.start()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The service is created only after the splash screen has run, which sets up Firebase for
        // the app.
        service = Robolectric.setupService(AppFirebaseMessagingService::class.java)
    }

    private fun push(type: String, data: String) {
        // The recipient string only satisfies the builder. The app reads the "type" and "data"
        // entries.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf("type" to type, "data" to data)).build())
    }

    private fun newToken(token: String) {
        service.onNewToken(token)
        // The token is stored asynchronously, so the wait ends once settings hold the new value.
        TestApi.await { Injector.instance.get<Settings>("settings").getString("firebase_token") == token }
    }

    @Test
    fun newTokenIsStoredAlwaysAndRegisteredInPlaceOfTheOldOneWhenSignedIn() {
        // Trace: fcm-1 arrives signed out and is stored but not registered, and signing in adds no
        // registration either. fcm-2 is then registered once, and fcm-3 is registered while fcm-2
        // is deleted exactly once.
        val registered = TestApi.requests("POST /api/fcm 200")
        newToken("fcm-1")
        TestApi.signIn()
        assertEquals(registered, TestApi.requests("POST /api/fcm 200"))
        newToken("fcm-2")
        TestApi.await { TestApi.requests("POST /api/fcm 200") == registered + 1 }
        newToken("fcm-3")
        TestApi.await { TestApi.requests("POST /api/fcm 200") == registered + 2 }
        assertEquals(1, TestApi.requests("DELETE /api/fcm/fcm-2 200"))
    }

    @Test
    fun messagesAreIgnoredWhileSignedOut() {
        // While signed out, neither a post message nor a new-login message produces a
        // notification.
        push("post", """{"id":"2","title":"Post 2"}""")
        push("newLogin", """{"message":"Signed in elsewhere"}""")
        TestApi.idle()
        assertEquals(0, manager.activeNotifications.size)
    }

    @Test
    fun postNewLoginAndLogoutMessages() {
        TestApi.signIn()
        val registered = TestApi.requests("POST /api/fcm 200")
        newToken("fcm-4")
        TestApi.await { TestApi.requests("POST /api/fcm 200") == registered + 1 }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestApi.await { home.adapter.itemCount == 8 }

        // A post message puts the post at the top of the open list (9 items, id 2 first). It also
        // raises one notification on the post channel that shows the title.
        push("post", """{"id":"2","title":"Post 2"}""")
        TestApi.await { home.adapter.itemCount == 9 }
        assertEquals("2", home.adapter.getItem(0).id)
        val post = shadowOf(manager).allNotifications.single()
        assertEquals(Constants.NOTIFICATION_CHANNEL_POST, post.channelId)
        assertEquals("Post 2", post.extras.getString("android.text"))
        // Tapping the notification opens a stack: HomeActivity underneath ShowPostActivity, which
        // carries the post id.
        val stack = shadowOf(post.contentIntent).savedIntents
        assertEquals(listOf(HomeActivity::class.java.name, ShowPostActivity::class.java.name), stack.map { it.component!!.className })
        assertEquals("2", stack[1].getStringExtra(ShowPostActivity.POST_ID))
        // A second post leaves the first notification opening its own post.
        push("post", """{"id":"1","title":"Post 1"}""")
        TestApi.await { home.adapter.itemCount == 10 }
        assertEquals("2", shadowOf(post.contentIntent).savedIntents[1].getStringExtra(ShowPostActivity.POST_ID))

        push("newLogin", """{"message":"Signed in elsewhere"}""")
        // The new-login notice uses its own fixed notification id and shows the message text.
        assertEquals("Signed in elsewhere", shadowOf(manager).getNotification(Constants.NOTIFICATION_ID_NEW_LOGIN).extras.getString("android.text"))

        // Logout finishes the home screen, deletes the registered token, clears every notification
        // except the logout message, starts LoginActivity and leaves OAuth signed out.
        push("logout", """{"message":"Signed out by the administrator"}""")
        TestApi.await { home.isFinishing }
        assertEquals(1, TestApi.requests("DELETE /api/fcm/fcm-4 200"))
        val left = shadowOf(manager).allNotifications.single()
        assertEquals("Signed out by the administrator", left.extras.getString("android.text"))
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        var signedIn = true
        Injector.instance.get<OAuthManager>("oauth").isLoggedIn { signedIn = it }
        assertTrue(!signedIn)
    }
}
