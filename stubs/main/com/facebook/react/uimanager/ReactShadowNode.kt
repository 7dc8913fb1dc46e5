// Stands in for React Native, whose JavaScript engine does not load on the JVM.
package com.facebook.react.uimanager

abstract class ReactShadowNode<T : ReactShadowNode<T>>
