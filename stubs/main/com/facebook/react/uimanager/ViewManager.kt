// Stands in for React Native, whose JavaScript engine does not load on the JVM.
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C : ReactShadowNode<*>>
