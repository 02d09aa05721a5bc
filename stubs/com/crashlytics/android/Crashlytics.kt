// Stand-in for the Crashlytics kit, which reports crashes to a server that can't be reached here.
package com.crashlytics.android

class Crashlytics
