// Stand-in for AppUpdater's UpdateFrom enum (which store to ask for the latest version).
package com.github.javiersantos.appupdater.enums

enum class UpdateFrom { GOOGLE_PLAY }
