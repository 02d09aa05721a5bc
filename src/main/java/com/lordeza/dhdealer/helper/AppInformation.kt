/*
 * Builds the displayed app version label by putting "v." in front of a fixed version name.
 */
package com.lordeza.dhdealer.helper

class AppInformation {

    public fun fullVersionNumber(): String {
        return "v." + this.versionName()
    }

    private fun versionName(): String {
        return "1.12.11"
    }
}
