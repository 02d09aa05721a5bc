// Stand-in for Fabric, which starts kits such as Crashlytics that report to servers that can't be
// reached here: it starts none.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    @JvmStatic
    fun with(context: Context, vararg kits: Any): Fabric = this
}
