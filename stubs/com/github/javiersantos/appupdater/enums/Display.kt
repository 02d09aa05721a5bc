// Stand-in for AppUpdater's Display enum (how an update is announced).
package com.github.javiersantos.appupdater.enums

enum class Display { DIALOG }
