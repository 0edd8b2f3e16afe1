// Stand-in for Media3's Transformer, which isn't served here. It decodes and encodes no video: for
// each frame at 30 fps it writes the overlays' bitmaps to the output as PNGs, one after another.
package androidx.media3.transformer

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlayEffect
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile

private const val FPS = 30

class ProgressHolder {
  @JvmField var progress = 0
}

class Composition

class ExportResult

class ExportException(message: String, cause: Throwable?) : Exception(message, cause)

class Transformer private constructor(private val listeners: List<Listener>) {
  interface Listener {
    fun onCompleted(composition: Composition, exportResult: ExportResult)

    fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException)
  }

  class Builder(context: Context) {
    private val listeners = mutableListOf<Listener>()

    fun setVideoMimeType(mimeType: String) = this

    fun setAudioMimeType(mimeType: String) = this

    fun setEncoderFactory(factory: DefaultEncoderFactory) = this

    fun addListener(listener: Listener) = apply { listeners += listener }

    fun build() = Transformer(listeners.toList())
  }

  companion object {
    const val PROGRESS_STATE_NOT_STARTED = 0
    const val PROGRESS_STATE_AVAILABLE = 2
  }

  // The export steps and the listeners are called on the looper of the thread that built it.
  private val handler = Handler(Looper.myLooper()!!)
  private var overlays = emptyList<BitmapOverlay>()
  private var out: OutputStream? = null
  private var frame = 0
  private var frames = 1

  /** Writes one frame a frame interval, then closes the file and reports completion. */
  private val step = object : Runnable {
    override fun run() {
      val out = out ?: return
      for (overlay in overlays) {
        overlay.getBitmap(frame * 1_000_000L / FPS).compress(Bitmap.CompressFormat.PNG, 100, out)
      }
      frame += 1
      if (frame < frames) {
        handler.postDelayed(this, 1000L / FPS)
        return
      }
      cancel()
      listeners.forEach { it.onCompleted(Composition(), ExportResult()) }
    }
  }

  fun start(editedMediaItem: EditedMediaItem, path: String) {
    val out = FileOutputStream(path)
    val durationUs = try {
      val input = editedMediaItem.mediaItem.localConfiguration?.uri?.path
      RandomAccessFile(input, "r").use { durationUs(it, 0, it.length()) } ?: throw IOException("no mvhd box in $input")
    } catch (e: IOException) {
      out.close()
      listeners.forEach { it.onError(Composition(), ExportResult(), ExportException("Could not read the input: ${e.message}", e)) }
      return
    }
    overlays = editedMediaItem.effects.videoEffects.filterIsInstance<OverlayEffect>()
      .flatMap { it.overlays }.filterIsInstance<BitmapOverlay>()
    frames = maxOf(1, ((durationUs * FPS + 999_999) / 1_000_000).toInt())
    this.out = out
    handler.post(step)
  }

  fun getProgress(progressHolder: ProgressHolder): Int {
    if (out == null) return PROGRESS_STATE_NOT_STARTED
    progressHolder.progress = frame * 100 / frames
    return PROGRESS_STATE_AVAILABLE
  }

  /** Stops the export and closes the file; no listener is called. */
  fun cancel() {
    handler.removeCallbacks(step)
    out?.close()
    out = null
  }
}

/** The movie's duration in µs from its `mvhd` box, looked for in [start, end) and inside `moov`. */
private fun durationUs(f: RandomAccessFile, start: Long, end: Long): Long? {
  var pos = start
  while (pos + 8 <= end) {
    f.seek(pos)
    var size = f.readInt().toLong() and 0xFFFFFFFFL
    val type = ByteArray(4).also { f.readFully(it) }.decodeToString()
    var header = 8L
    if (size == 1L) {
      size = f.readLong()
      header = 16
    } else if (size == 0L) {
      size = end - pos
    }
    if (size < header) return null
    if (type == "moov") return durationUs(f, pos + header, pos + size)
    if (type == "mvhd") {
      val version = f.read()
      // Skips the flags and the creation and modification times.
      f.skipBytes(if (version == 1) 19 else 11)
      val timescale = f.readInt()
      val duration = if (version == 1) f.readLong() else f.readInt().toLong() and 0xFFFFFFFFL
      return duration * 1_000_000 / timescale
    }
    pos += size
  }
  return null
}
