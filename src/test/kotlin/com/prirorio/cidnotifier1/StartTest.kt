package com.prirorio.cidnotifier1

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import com.prirorio.base.di.Injector
import com.prirorio.base.di.Service
import com.prirorio.cidnotifier1.activities.HomeActivity
import com.prirorio.cidnotifier1.activities.LoginActivity
import com.prirorio.cidnotifier1.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun applicationRegistersServicesForcesArabicAndCreatesChannels() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(Application::class.java, app.javaClass)
        // Each name is looked up in the Injector, and the service found must report that same name
        // as its type.
        for (type in listOf("context", "constants", "callbacks", "settings", "broadcaster", "notifications", "http", "oauth")) {
            assertEquals(type, Injector.instance.get<Service>(type).type)
        }
        assertEquals("ar", Locale.getDefault().language)
        val manager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel(Constants.NOTIFICATION_CHANNEL_POST))
        assertNotNull(manager.getNotificationChannel(Constants.NOTIFICATION_CHANNEL_SYSTEM))
    }

    @Test
    fun splashOpensLoginWithoutTokenAndHomeWithOne() {
        val login = nextAfterSplash()
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        val screen = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        assertEquals(View.LAYOUT_DIRECTION_RTL, screen.window.decorView.layoutDirection)
        // Waits on the main looper until the login callback reports success, so the following
        // splash run sees a signed-in state.
        TestApi.signIn()
        assertEquals(HomeActivity::class.java.name, nextAfterSplash().component!!.className)
    }

    private fun nextAfterSplash(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val shadow = shadowOf(splash)
        // Splash setup starts nothing right away, so the hand-off must be a delayed main-looper
        // task. Idling for one second runs it. A longer delay leaves nextStartedActivity null, and
        // the caller's component!! then throws.
        assertEquals(null, shadow.peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Robolectric's nextStartedActivity also takes the intent off the shadow's queue.
        return shadow.nextStartedActivity
    }
}
