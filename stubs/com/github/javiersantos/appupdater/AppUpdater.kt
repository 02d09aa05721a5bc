// Stand-in for AppUpdater, which asks a store for a newer version and announces it. No store can be
// reached from here, so start() finds no newer version and shows nothing.
package com.github.javiersantos.appupdater

import android.content.Context
import com.github.javiersantos.appupdater.enums.Display
import com.github.javiersantos.appupdater.enums.UpdateFrom

class AppUpdater(private val context: Context) {
    private var display = Display.DIALOG
    private var updateFrom = UpdateFrom.GOOGLE_PLAY
    private var cancelable = true
    private var buttonDismiss = ""
    private var buttonDoNotShowAgain = ""

    fun setDisplay(display: Display) = apply { this.display = display }
    fun setUpdateFrom(updateFrom: UpdateFrom) = apply { this.updateFrom = updateFrom }
    fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
    fun setButtonDismiss(text: String) = apply { buttonDismiss = text }
    fun setButtonDoNotShowAgain(text: String) = apply { buttonDoNotShowAgain = text }

    /** The latest version in the store is unknown here, so there is never a newer one to show. */
    fun start() {}
}
