/*
 * Checks the CALL_PHONE runtime grant, asks the user in a dialog to confirm a number, and starts
 * the call. The dialog's positive button leads to startCall, which needs the grant that the check
 * reports.
 */
package com.lordeza.dhdealer.helper

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.core.app.ActivityCompat

class HelperPermission {
    fun isDealerAllowCallPhonePermission(context: Context): Boolean {
        return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
    }

    fun alertDialogConfirmCallPhone(activity: Activity, phoneNumber: String) {
        // Numbers shorter than ten characters, dashes included, show no dialog.
        if (phoneNumber.count() > 9) {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage("คุณต้องการโทรเบอร์ $phoneNumber")
            // Both buttons share this listener, but only the positive one places a call; the
            // negative one just closes the dialog.
            val dialogClickListener = DialogInterface.OnClickListener { _, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> startCall(activity, phoneNumber)
                }
            }
            builder.setPositiveButton("ใช่", dialogClickListener)
            builder.setNegativeButton("ไม่ใช่", dialogClickListener)
            builder.create().show()
        }
    }

    fun startCall(activity: Activity, phoneNumber: String) {
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:$phoneNumber")
        activity.startActivity(intent)
    }
}
