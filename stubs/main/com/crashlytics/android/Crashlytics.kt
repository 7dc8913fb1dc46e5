// Stands in for Crashlytics, a crash-report service not served here: a kit that reports nothing.
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit<Void>()
