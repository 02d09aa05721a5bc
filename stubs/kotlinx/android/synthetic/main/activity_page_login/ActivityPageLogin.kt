// Stand-in for the Kotlin Android Extensions' synthetic views of activity_page_login (the plugin does
// not exist for Kotlin 2): each property looks its view up on the activity.
package kotlinx.android.synthetic.main.activity_page_login

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lordeza.dhdealer.R

val Activity.editTextUsername: EditText get() = findViewById(R.id.editTextUsername)
val Activity.editTextPassword: EditText get() = findViewById(R.id.editTextPassword)
val Activity.buttonLogin: Button get() = findViewById(R.id.buttonLogin)
val Activity.imageLogo: ImageView get() = findViewById(R.id.imageLogo)
val Activity.textStaging: TextView get() = findViewById(R.id.textStaging)
val Activity.AppVersion: TextView get() = findViewById(R.id.AppVersion)
