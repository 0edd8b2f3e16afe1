// Stand-in for Media3's effect package, which isn't served here. Only the overlays are kept: the
// Transformer stand-in draws no video.
package androidx.media3.effect

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.media3.common.Effect

class Presentation : Effect {
  companion object {
    const val LAYOUT_SCALE_TO_FIT = 0
    const val LAYOUT_SCALE_TO_FIT_WITH_CROP = 1

    fun createForWidthAndHeight(width: Int, height: Int, layout: Int) = Presentation()
  }
}

fun interface MatrixTransformation : Effect {
  fun getMatrix(presentationTimeUs: Long): Matrix
}

class OverlayEffect(val overlays: List<TextureOverlay>) : Effect

abstract class TextureOverlay

abstract class BitmapOverlay : TextureOverlay() {
  /** The overlay drawn over the frame at `presentationTimeUs`. */
  abstract fun getBitmap(presentationTimeUs: Long): Bitmap
}
