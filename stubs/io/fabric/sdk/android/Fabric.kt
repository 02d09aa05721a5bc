// Stand-in for Fabric, which starts kits such as Crashlytics; it only remembers the kits it was given.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    val kits = mutableListOf<Any>()

    @JvmStatic
    fun with(context: Context, vararg kits: Any): Fabric {
        this.kits.addAll(kits)
        return this
    }
}
