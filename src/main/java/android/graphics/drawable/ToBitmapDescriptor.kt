package android.graphics.drawable

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

/**
 * Converts an Android Drawable to a Google Maps BitmapDescriptor.
 */
fun Drawable.toBitmapDescriptor() : BitmapDescriptor {
   // The size follows toBitmap: intrinsic size, or 1x1 when unknown.
   val bitmap =  toBitmap()
   return BitmapDescriptorFactory.fromBitmap(bitmap)
}
