// Stands in for React Native, whose JavaScript engine does not load on the JVM.
package com.facebook.react.common

enum class LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }
