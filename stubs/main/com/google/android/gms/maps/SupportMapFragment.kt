// Stands in for Google Maps' SupportMapFragment: a support Fragment whose view is a plain frame; the
// GoogleMap it hands to getMapAsync callbacks (on the main looper, once the view exists) keeps
// markers, polylines and camera state instead of drawing tiles.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

open class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null
    private val waitingCallbacks = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = FrameLayout(inflater!!.context)
        map = GoogleMap(view)
        handOverMap()
        return view
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        waitingCallbacks.add(callback)
        handOverMap()
    }

    private fun handOverMap() {
        val readyMap = map ?: return
        val callbacks = waitingCallbacks.toList()
        waitingCallbacks.clear()
        Handler(Looper.getMainLooper()).post { callbacks.forEach { it.onMapReady(readyMap) } }
    }
}
