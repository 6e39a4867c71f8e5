/*
 * Covers the two-step sign-in. LoginActivity checks the phone number and asks the server to send a
 * code. EnterCodeActivity checks the code, and a successful sign-in registers the stored FCM
 * token, clears notifications and opens HomeActivity. Errors appear as snackbar texts read through
 * TestApi.snackbar. Functions.getCleanedPhone is also tested alone for the phone forms it accepts.
 */
package com.prirorio.cidnotifier1

import android.app.NotificationManager
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.Settings
import com.prirorio.cidnotifier1.activities.EnterCodeActivity
import com.prirorio.cidnotifier1.activities.HomeActivity
import com.prirorio.cidnotifier1.activities.LoginActivity
import com.prirorio.cidnotifier1.activities.SplashActivity
import com.prirorio.cidnotifier1.misc.Functions
import com.prirorio.cidnotifier1.services.AppFirebaseMessagingService
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() = TestApi.start()

    @Test
    fun phoneStepRejectsBadPhoneShowsServerErrorAndOpensCodeStepWithCleanedPhone() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val send = login.findViewById<Button>(R.id.send)
        val sent = TestApi.requests("POST /api/employee-auth/send-code 200")

        login.phoneEditText.setText("12345")
        send.performClick()
        // "12345" fails the phone check, so the invalid-number message is shown.
        TestApi.await { TestApi.snackbar(login) == "Invalid phone number" }

        // This well-formed number is unknown to the server, so the server's error text is shown.
        login.phoneEditText.setText("0551234567")
        send.performClick()
        TestApi.await { TestApi.snackbar(login) == "No employee has this phone number." }

        // Spaces and the +971 prefix are accepted. The next screen gets the cleaned form,
        // TestApi.PHONE, and only this attempt adds a successful send-code request.
        login.phoneEditText.setText(" +971501234567 ")
        send.performClick()
        TestApi.await { login.isFinishing }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(EnterCodeActivity::class.java.name, next.component!!.className)
        assertEquals(TestApi.PHONE, next.getStringExtra(EnterCodeActivity.PHONE))
        assertEquals(sent + 1, TestApi.requests("POST /api/employee-auth/send-code 200"))
    }

    @Test
    fun phonePatternTakesTheLocalPartOfUaeMobileNumbersOnly() {
        // Each prefix form (+971, 00971, 971, 0, none) reduces to the same nine digits starting
        // with 5.
        for (phone in listOf("+971501234567", "00971501234567", "971501234567", "0501234567", "501234567")) {
            assertEquals(phone, "501234567", Functions.getCleanedPhone(phone))
        }
        assertEquals("581234567", Functions.getCleanedPhone("0581234567"))
        // An empty string, a 051 prefix, a wrong length, an inner space, a foreign country code or
        // a letter all give null.
        for (phone in listOf("", "0511234567", "05012345678", "050123456", "050 1234567", "+44501234567", "50123456a")) {
            assertNull(phone, Functions.getCleanedPhone(phone))
        }
    }

    @Test
    fun codeStepAlertsRejectsEmptyAndWrongCodeResendsAndSignsIn() {
        // The app starts at the splash screen, which initialises Firebase.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Play services' part: the device's FCM token arrives before sign-in.
        Robolectric.setupService(AppFirebaseMessagingService::class.java).onNewToken("fcm-device-1")
        val settings = Injector.instance.get<Settings>("settings")
        TestApi.await { settings.getString("firebase_token") == "fcm-device-1" }
        TestApi.sendCode()
        val manager = app.getSystemService(NotificationManager::class.java)
        // A notification is posted first, so that the final assert can show sign-in clears it.
        manager.notify(9, NotificationCompat.Builder(app, Constants.NOTIFICATION_CHANNEL_POST).setSmallIcon(R.drawable.ic_notification).build())

        val intent = Intent(app, EnterCodeActivity::class.java).putExtra(EnterCodeActivity.PHONE, TestApi.PHONE)
        val screen = Robolectric.buildActivity(EnterCodeActivity::class.java, intent).setup().get()
        // The code screen opens with an alert saying the code times out in five minutes.
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(alert.isShowing)
        assertEquals(app.getString(R.string.code_has_been_sent_it_will_timeout_in_5_minutes), shadowOf(alert).message)
        alert.dismiss()

        val code = screen.findViewById<EditText>(R.id.code)
        val login = screen.findViewById<Button>(R.id.login)
        // An empty code is turned down with a snackbar.
        login.performClick()
        TestApi.await { TestApi.snackbar(screen) == "Code cannot be empty" }
        code.setText("wrong")
        login.performClick()
        TestApi.await { TestApi.snackbar(screen) == "The code is wrong or has expired." }

        val sent = TestApi.requests("POST /api/employee-auth/send-code 200")
        // Resend makes one more send-code request and reports "Code sent".
        screen.findViewById<Button>(R.id.resend).performClick()
        TestApi.await { TestApi.snackbar(screen) == "Code sent" }
        assertEquals(sent + 1, TestApi.requests("POST /api/employee-auth/send-code 200"))

        val registered = TestApi.requests("POST /api/fcm 200")
        // lastCode gives the most recent code, which is the one from the resend.
        code.setText(TestApi.lastCode())
        login.performClick()
        // Signing in finishes the screen and registers the token stored earlier, "fcm-device-1",
        // once.
        TestApi.await { screen.isFinishing && TestApi.requests("POST /api/fcm 200") == registered + 1 }
        assertEquals(HomeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals(0, manager.activeNotifications.size)
    }
}
