package com.lordeza.dhdealer.helper

class AppInformation: Any() {

    /**
     * Returns "v.1.12.11". The version is hardcoded in versionName, not read from the build.
     */
    public fun fullVersionNumber(): String {
        val string = "v." + this.versionName()
        return string
    }

    private fun versionName(): String {
        val string = "1.12.11"
        return string
    }
}
