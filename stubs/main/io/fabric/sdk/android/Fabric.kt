// Stands in for Fabric, the crash-report service's client, which is not served here: it only keeps the kits.
package io.fabric.sdk.android

import android.content.Context

abstract class Kit<Result>

class Fabric private constructor(val context: Context, val kits: List<Kit<*>>) {
    companion object {
        private var singleton: Fabric? = null

        @JvmStatic
        fun with(context: Context, vararg kits: Kit<*>): Fabric =
                Fabric(context.applicationContext, kits.toList()).also { singleton = it }
    }
}
