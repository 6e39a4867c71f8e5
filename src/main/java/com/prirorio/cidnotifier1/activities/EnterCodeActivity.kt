/*
 * Second step of phone sign-in: it reads the phone number passed in the intent, lets the user
 * resend the code or submit it, and opens HomeActivity once login succeeds. init fills the
 * lateinit services from Injector, then the view references, then the click listeners that use
 * both, so it must run before the alert in onCreate. Each button shows a loading dialog and
 * dismisses it in the callback before handling the result.
 */
package com.prirorio.cidnotifier1.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.Notifications
import com.prirorio.base.di.services.Settings
import com.prirorio.base.di.services.oauth.OAuthManager
import com.prirorio.cidnotifier1.R
import com.prirorio.cidnotifier1.abstraction.BaseActivity
import com.prirorio.cidnotifier1.apis.Auth
import com.prirorio.cidnotifier1.misc.FcmFunctions
import com.prirorio.cidnotifier1.misc.Functions

class EnterCodeActivity : BaseActivity() {
    private lateinit var phone: String
    private lateinit var codeEditText: EditText
    private lateinit var resendCodeButton: Button
    private lateinit var loginButton: Button
    private lateinit var notificationService: Notifications
    private lateinit var oAuthManager: OAuthManager
    private lateinit var settings: Settings

    companion object {
        /**
         * Intent extra key under which the caller passes the phone number.
         */
        const val PHONE: String = "phone"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code)
        phone = intent.getStringExtra(PHONE) ?: ""
        if (phone.isEmpty()) {
            finish()
        }
        init()
        notificationService.showAlertDialog(
            this,
            R.string.alert,
            R.string.code_has_been_sent_it_will_timeout_in_5_minutes,
            R.string.ok
        )
    }

    private fun init() {
        this.initServices()
        this.initReferences()
        this.initEvents()
    }

    private fun initServices() {
        notificationService = Injector.instance.get<Notifications>("notifications")
        oAuthManager = Injector.instance.get<OAuthManager>("oauth")
        settings = Injector.instance.get<Settings>("settings")
    }

    private fun initReferences() {
        codeEditText = findViewById(R.id.code)
        loginButton = findViewById(R.id.login)
        resendCodeButton = findViewById(R.id.resend)
    }

    private fun initEvents() {
        resendCodeButton.setOnClickListener {
            // The phone is cleaned again before resending; a null result rejects it and no request
            // is made.
            val cleanedPhone = Functions.getCleanedPhone(phone.trim())
            if (cleanedPhone == null) {
                notificationService.showSnackBar(this, R.string.invalid_phone_number)
                return@setOnClickListener
            }
            val dialog = notificationService.showLoadingDialog(this, R.string.loading)
            Auth.sendCode(cleanedPhone) {
                dialog.dismiss()
                // A success value of 1 means the code was sent; otherwise the first message in the
                // response is shown.
                if (it.success == 1) {
                    notificationService.showSnackBar(this, R.string.code_sent)
                } else {
                    notificationService.showSnackBar(this, it.messages[0])
                }
            }
        }

        loginButton.setOnClickListener {
            // Trimming makes whitespace-only input count as empty.
            val code = codeEditText.text.toString().trim()
            if (code.isEmpty()) {
                notificationService.showSnackBar(this, R.string.code_cannot_be_empty)
                return@setOnClickListener
            }
            val dialog = notificationService.showLoadingDialog(this, R.string.loading)
            // login receives the stored phone as passed in, not the cleaned form used for
            // resending.
            oAuthManager.login(phone, code) { success, error ->
                dialog.dismiss()
                if (success) {
                    // After a successful login, the saved token is registered and the device
                    // subscribes to the post topic.
                    val firebaseToken = settings.getString("firebase_token")!!
                    FcmFunctions.registerFcm(firebaseToken)
                    FirebaseMessaging.getInstance().subscribeToTopic("post")
                    // Clears notifications already shown; finish then removes this screen so back
                    // does not return to code entry.
                    NotificationManagerCompat.from(this).cancelAll()
                    startActivity(Intent(this, HomeActivity::class.java))
                    finish()
                } else {
                    notificationService.showSnackBar(this, error)
                }
            }
        }
    }
}
