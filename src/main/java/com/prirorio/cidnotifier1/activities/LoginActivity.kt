/*
 * Collects a phone number and asks the server to send a code to it, then moves on to
 * EnterCodeActivity. A click cleans the typed number with Functions.getCleanedPhone, shows a
 * loading dialog while Auth.sendCode runs, and on success passes the cleaned number along and
 * closes this screen.
 */
package com.prirorio.cidnotifier1.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.Notifications
import com.prirorio.cidnotifier1.R
import com.prirorio.cidnotifier1.abstraction.BaseActivity
import com.prirorio.cidnotifier1.apis.Auth
import com.prirorio.cidnotifier1.misc.Functions

class LoginActivity : BaseActivity() {

    lateinit var phoneEditText: EditText
    private lateinit var sendCodeButton: Button
    /**
     * Set in initServices, which must run before initEvents so the click listener can use it.
     */
    lateinit var notificationService: Notifications

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_number)

        init()
    }

    private fun init() {
        initServices()
        initReferences()
        initEvents()
    }

    private fun initServices() {
        notificationService = Injector.instance.get<Notifications>("notifications")
    }

    private fun initReferences() {
        phoneEditText = findViewById(R.id.phone)
        sendCodeButton = findViewById(R.id.send)
    }

    private fun initEvents() {
        sendCodeButton.setOnClickListener {
            val cleanedPhone = Functions.getCleanedPhone(phoneEditText.text.toString().trim())

            // A null cleaned number means the input was rejected; a snackbar shows and no request
            // is made.
            if (null == cleanedPhone) {
                notificationService.showSnackBar(this, R.string.invalid_phone_number)
                return@setOnClickListener
            }

            val dialog = notificationService.showLoadingDialog(this, R.string.loading)

            Auth.sendCode(cleanedPhone) {
                // The dialog is dismissed on both success and failure, before the result is
                // checked.
                dialog.dismiss()

                if (it.success == 1) {
                    val intent = Intent(this, EnterCodeActivity::class.java)
                    intent.putExtra(EnterCodeActivity.PHONE, cleanedPhone)
                    startActivity(intent)
                    // This screen is closed, so backing out of the code screen does not return to
                    // it.
                    finish()
                } else {
                    // Only the first server message is shown.
                    notificationService.showSnackBar(this, it.messages[0])
                }
            }
        }
    }
}
