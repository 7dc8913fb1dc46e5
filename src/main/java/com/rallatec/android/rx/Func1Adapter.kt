/*
 * Wraps a Kotlin lambda as an RxJava Func1, so that call() forwards to it.
 */
package com.rallatec.android.rx

import rx.functions.Func1

internal class Func1Adapter(private val function: (Any?) -> Any?) : Func1<Any?, Any?> {
    override fun call(value: Any?): Any? = function(value)
}
