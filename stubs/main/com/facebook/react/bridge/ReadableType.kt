// Stands in for React Native, whose JavaScript engine does not load on the JVM.
package com.facebook.react.bridge

enum class ReadableType { Null, Boolean, Number, String, Map, Array }
