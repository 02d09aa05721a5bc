/*
 * Handles the login screen. The login button is enabled only while both fields hold non-blank
 * text. Credentials are posted to an authentication endpoint, and an active account is stored in
 * AppPreferences. The code then fetches a Firebase instance token, registers it with a
 * device-token endpoint, and moves to PagePending. A three-finger touch on the logo toggles
 * Endpoint, and the staging marker and version label are refreshed to match.
 */
package com.lordeza.dhdealer.controller

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.lordeza.dhdealer.AppPreferences
import com.lordeza.dhdealer.Endpoint
import com.lordeza.dhdealer.R
import com.lordeza.dhdealer.enums.Env
import com.lordeza.dhdealer.enums.Status
import com.lordeza.dhdealer.extension.setUserProperty
import com.lordeza.dhdealer.helper.AppInformation
import com.lordeza.dhdealer.helper.ForceLogout
import com.lordeza.dhdealer.helper.HelperAPI
import com.lordeza.dhdealer.model.EmployeeAuthentication
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId

import kotlinx.android.synthetic.main.activity_page_login.*

class PageLogin : AppCompatActivity() {

    private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_page_login)

        // These must run before setupImageLogo, because it reads Endpoint.getEndpoint() at once to
        // set the labels.
        AppPreferences.init(this)
        ForceLogout.init(this)
        Endpoint.init(this)

        setupImageLogo()
        setupEventButtonLogin()
        setupEventEditTextPassword()

        editTextUsername.addTextChangedListener(editTextWatcher)
        editTextPassword.addTextChangedListener(editTextWatcher)
    }

    // One watcher serves both fields, and every edit rechecks both trimmed texts. For example, a
    // username of "  " keeps the button disabled.
    private val editTextWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val textUsername = editTextUsername.text.toString().trim()
            val textPassword = editTextPassword.text.toString().trim()

            buttonLogin.isEnabled = textUsername.isNotEmpty() && textPassword.isNotEmpty()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(s: Editable) {}
    }

    private fun setupImageLogo() {
        // Putting a third finger on the logo toggles the endpoint, once per touch
        imageLogo.setOnTouchListener { view, event ->
            if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN && event.pointerCount == 3) {
                Endpoint.switchEndpoint()
                checkTextViewAfterSwitchEndpoint()
            }
            true
        }
        // Sets the labels to the stored endpoint when the screen opens, before any toggle.
        checkTextViewAfterSwitchEndpoint()
    }

    private fun checkTextViewAfterSwitchEndpoint() {
        // Any Env other than Staging or Production leaves both labels as they are.
        when (Endpoint.getEndpoint()) {
            Env.Staging -> shouldShowTextStaging(true)
            Env.Production -> shouldShowTextStaging(false)
            else -> return
        }
    }

    private fun shouldShowTextStaging(shouldShow: Boolean) {
        val textViewStaging = textStaging
        val textViewVersion = AppVersion
        val appVersion = AppInformation().fullVersionNumber()

        if (shouldShow) {
            textViewStaging.visibility = View.VISIBLE
            textViewVersion.text = appVersion + " staging"
        } else {
            textViewStaging.visibility = View.INVISIBLE
            textViewVersion.text = appVersion
        }
    }

    private fun buttonLoginClicked() {
        val textUsername = editTextUsername.text
        val textPassword = editTextPassword.text
        val paramsAuth = listOf("email" to textUsername.toString(), "password" to textPassword.toString())

        // These checks matter for the keyboard Done path, which calls this method whether or not
        // the button is enabled.
        if (textUsername.isBlank()) return
        if (textPassword.isBlank()) return

        // The label stays like this while the request runs. apiSignInResponseWith restores the
        // original label on an inactive account or on any exception.
        buttonLogin.text = "กำลังเข้าสู่ระบบ"
        callAPISignIn(paramsAuth)
    }

    private fun changePage() {
        startActivity(Intent(this, PagePending::class.java))
        // Finishing removes the login screen, so Back from PagePending does not return here.
        finish()
    }

    private fun setupEventButtonLogin() {
        buttonLogin.setOnClickListener {
            buttonLoginClicked()
        }
    }

    private fun setupEventEditTextPassword() {
        editTextPassword.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                buttonLoginClicked()
                true
            } else false
        }
    }

    // Returns null when no FCM token has been stored. Otherwise it pairs the stored employee id
    // with the token and a fixed os value.
    private fun getParamsAPIDeviceToken(): MutableList<Pair<String, Any>>? {
        val employee = AppPreferences.employee
        val token = AppPreferences.getFCMToken()

        if (token.isBlank()) return null

        val params = ArrayList<Pair<String, Any>>()
        params.add("user_id" to employee.id)
        params.add("token" to token)
        params.add("os" to "android")
        return params
    }

    private fun callAPISignIn(params: List<Pair<String, String>>) {
        HelperAPI().setupBaseAPIWithoutHeaders()
        Fuel.post("/public_api/ios/v1/dealers/authentication", params).responseJson { request, response, result -> apiSignInResponseWith(result) }
    }

    private fun callAPIDeviceToken() {
        HelperAPI().setupBaseAPI()
        val params = getParamsAPIDeviceToken()

        if (params == null) return
        if (params.isEmpty()) return

        Fuel.post("/api/v2/device_tokens", getParamsAPIDeviceToken()).responseJson { _, _, _ -> }
    }

    private fun apiSignInResponseWith(result: Result<FuelJson, FuelError>){
        try {
            // result.get() throws when the request failed, and a missing "data" object throws as
            // well. Both cases reach the catch block, which shows the exception message and resets
            // the button.
            val jsonData = result.get().obj().getJSONObject("data")
            val employeeAuthentication = EmployeeAuthentication(jsonData)
            if (employeeAuthentication.status == Status.InActive) {
                buttonLogin.text = "เข้าสู่ระบบ"
                Toast.makeText(this, "user นี้ไม่สามารถใช้งานได้", Toast.LENGTH_SHORT).show()
            } else {
                // The employee must be saved first, because getParamsAPIDeviceToken reads
                // AppPreferences.employee for the user_id.
                AppPreferences.setupWith(employeeAuthentication)
                ForceLogout.setForceLogout(false)
                firebaseAnalytics.setUserProperty(employeeAuthentication.email)

                // Moving to the next page happens only inside this success listener. The listener
                // is scoped to this activity, so it is dropped once the activity stops.
                FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(this) { instanceIdResult ->
                    val token = instanceIdResult.token
                    // The token is stored before callAPIDeviceToken, which reads it back from
                    // AppPreferences and skips the request if it is blank.
                    AppPreferences.setupFCM(token)
                    callAPIDeviceToken()

                    buttonLogin.text = "เข้าระบบสำเร็จ"
                    changePage()
                }
            }
        } catch (e: Exception) {
            buttonLogin.text = "เข้าสู่ระบบ"
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
    }
}
