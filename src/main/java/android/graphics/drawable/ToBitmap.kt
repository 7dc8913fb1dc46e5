package android.graphics.drawable

import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * Converts an Android Drawable to a Bitmap.
 *
 * When a Drawable has no intrinsic width or height ie -1 width/height,
 * we return an arbitrary 1x1 Bitmap, otherwise we return an appropriately sized one.
 */
fun Drawable.toBitmap() : Bitmap {
   // Both dimensions must be positive. Drawables like colours report -1, and createBitmap throws
   // on non-positive sizes.
   val b = if(intrinsicWidth>0 && intrinsicHeight>0) {
      Bitmap.createBitmap(
         intrinsicWidth, //not necessarily the initialWidth/sampleSize from calling decodeBoundsInfo(), see documentation...
         intrinsicHeight, //not necessarily the initialHeight/sampleSize from calling decodeBoundsInfo(), see documentation...
         Bitmap.Config.ARGB_8888
      )
   } else {
      Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888) //just an arbitrary dummy bitmap
   }
   val c = Canvas(b)
   // This overwrites the drawable's own bounds. Without it, draw() would use whatever bounds were
   // set before, possibly empty.
   setBounds(0,0,c.width, c.height)
   draw(c)
   return b
}
