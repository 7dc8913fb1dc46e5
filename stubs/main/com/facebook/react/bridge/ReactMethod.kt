// Stands in for React Native, whose JavaScript engine does not load on the JVM.
// Marks the module methods JavaScript may call.
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
