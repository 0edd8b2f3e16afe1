/*
 * Composes a portrait video for an Expo app: the input clip is cropped and pushed down, and a band
 * of scrolling text lines with an accent bar and a logo is drawn across the top. `compose` builds
 * a Media3 `Transformer` with a chain of video effects and writes an H.264/AAC MP4 into the cache
 * directory. It resolves the promise with the file URI when the export completes, or rejects it on
 * error or cancel. While an export runs, a main-looper `Runnable` polls progress every 300 ms and
 * emits `onProgress`. The non-null `transformer` field marks the single export allowed at a time,
 * and completion, error and `cancel` all reset it.
 */
package expo.modules.reelcomposer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.MatrixTransformation
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.TextureOverlay
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings

import com.google.common.collect.ImmutableList

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Fraction of the output height given to the synthetic band. */
private const val BAND_RATIO = 0.36f

class ReelComposerModule : Module() {
  private val context: Context
    get() = checkNotNull(appContext.reactContext) { "No Android context" }

  /**
   * Non-null only while an export runs. `compose` refuses to start a second one, and `tick` stops
   * reposting once this is null.
   */
  private var transformer: Transformer? = null
  /** Rejects the running export's promise and deletes its partial file. Cancel fires no listener. */
  private var onCancel = {}
  private val handler = Handler(Looper.getMainLooper())
  private val progressHolder = ProgressHolder()

  /**
   * Polls on the main looper. It ends itself by returning without reposting when `transformer` is
   * null, and the listeners also remove it directly.
   */
  private val tick = object : Runnable {
    override fun run() {
      val t = transformer ?: return
      if (t.getProgress(progressHolder) == Transformer.PROGRESS_STATE_AVAILABLE) {
        sendEvent("onProgress", mapOf("progress" to progressHolder.progress))
      }
      handler.postDelayed(this, 300)
    }
  }

  override fun definition() = ModuleDefinition {
    Name("ReelComposer")
    Events("onProgress")

    // Synchronous failures inside `compose`, including the already-running check or a missing
    // context, become ERR_COMPOSE rejections here. Failures during the export itself arrive
    // through the `Transformer` listener instead.
    AsyncFunction("compose") { options: ComposeOptions, promise: Promise ->
      try {
        compose(options, promise)
      } catch (e: Throwable) {
        promise.reject("ERR_COMPOSE", e.message ?: "Could not create the Reel", e)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("cancel") {
      // `cancel()` runs before `onCancel()`, and clearing `transformer` afterwards lets a new
      // `compose` start and stops `tick` on its next run. With no running export, this call does
      // nothing.
      transformer?.let { it.cancel(); onCancel() }
      transformer = null
    }.runOnQueue(Queues.MAIN)
  }

  private fun compose(options: ComposeOptions, promise: Promise) {
    check(transformer == null) { "An export is already running" }
    val w = options.width
    val h = options.height
    // For h = 1920, bandH = round(691.2) = 691 and contentH = 1229.
    val bandH = (h * BAND_RATIO).roundToInt()
    val contentH = h - bandH

    val out = File(context.cacheDir, "reel-${System.currentTimeMillis()}.mp4")

    val typeface: Typeface = try {
      Typeface.createFromAsset(context.assets, "fonts/PlusJakartaSans_700Bold.ttf")
    } catch (_: Throwable) {
      Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    // Vertical shift in normalized device coordinates that moves the content clear of the band.
    val downShiftNdc = -(bandH.toFloat() / h)

    val overlay = BandOverlay(
      outW = w,
      outH = h,
      bandH = bandH,
      lines = options.lines,
      visible = max(1, options.visibleLines),
      events = options.events,
      face = typeface,
    )

    val audioEffects = ImmutableList.of<AudioProcessor>()
    // With h = 1920, step 2 letterboxes the 1229-pixel crop, leaving about 345.5 px above and
    // below it. In OpenGL's y-up coordinates, step 3 translates by -0.36 of the 2-unit height,
    // which is about 345.6 px down. That packs the content into the bottom and frees the top bandH
    // rows for the overlay.
    val videoEffects = ImmutableList.of<Effect>(
      // 1) crop the input to the content size.
      Presentation.createForWidthAndHeight(w, contentH, Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP),
      // 2) fit the crop into the full output size.
      Presentation.createForWidthAndHeight(w, h, Presentation.LAYOUT_SCALE_TO_FIT),
      // 3) shift the content vertically to make room for the band.
      MatrixTransformation { Matrix().apply { postTranslate(0f, downShiftNdc) } },
      // 4) paint the synthetic band.
      OverlayEffect(ImmutableList.of<TextureOverlay>(overlay)),
    )

    val effects = Effects(audioEffects, videoEffects)

    val mediaItem = MediaItem.fromUri(Uri.parse(options.inputUri))
    val edited = EditedMediaItem.Builder(mediaItem).setEffects(effects).build()

    val encoderFactory = DefaultEncoderFactory.Builder(context)
      .setRequestedVideoEncoderSettings(
        VideoEncoderSettings.Builder().setBitrate(2_000_000).build()
      )
      .build()

    // The listener clears the same shared state as `cancel`: the tick, `transformer`, and, on
    // error, the partial output file.
    transformer = Transformer.Builder(context)
      .setVideoMimeType(MimeTypes.VIDEO_H264)
      .setAudioMimeType(MimeTypes.AUDIO_AAC)
      .setEncoderFactory(encoderFactory)
      .addListener(object : Transformer.Listener {
        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
          handler.removeCallbacks(tick)
          transformer = null
          promise.resolve(mapOf("uri" to Uri.fromFile(out).toString()))
        }

        override fun onError(
          composition: Composition,
          exportResult: ExportResult,
          exportException: ExportException,
        ) {
          handler.removeCallbacks(tick)
          transformer = null
          out.delete()
          promise.reject("ERR_COMPOSE", exportException.message ?: "Could not create the Reel", exportException)
        }
      })
      .build()

    // This is set before `start`, so a `cancel` issued at any point during this export deletes
    // this call's file and rejects this call's promise.
    onCancel = {
      out.delete()
      promise.reject("ERR_CANCELLED", "The export was cancelled", null)
    }
    transformer?.start(edited, out.absolutePath)
    handler.post(tick)
  }

  /** Static band bitmap at a quantized scroll position; cached & reused per pixel step. */
  private class BandOverlay(
    private val outW: Int,
    private val outH: Int,
    private val bandH: Int,
    private val lines: List<String>,
    private val visible: Int,
    private val events: List<RateEvent>,
    face: Typeface,
  ) : BitmapOverlay() {
    /**
     * Two full-frame bitmaps are used in turn, so a changed frame is always drawn into the bitmap
     * that was not returned last.
     */
    private val bitmaps = arrayOf(
      Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888),
      Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888),
    )
    private var index = 0
    /**
     * This sentinel cannot equal a rounded pixel offset, so the first `getBitmap` call always
     * draws.
     */
    private var lastKey = Int.MIN_VALUE
    private var current = bitmaps[0]

    /**
     * The scale unit for the 540-pixel-wide layout of the logo and accent bar; for example, outW =
     * 1080 gives u = 2.
     */
    private val u = outW / 540f
    private val textTop = bandH * 0.20f
    private val textBottom = bandH * 0.95f
    /**
     * With bandH = 691 and visible = 3, the text area runs from 138.2 to 656.45 and lineH =
     * 172.75.
     */
    private val lineH = (textBottom - textTop) / visible
    /**
     * Scrolling stops when the last line reaches the bottom row; for example, 10 lines with 3
     * visible gives a maximum offset of 7.
     */
    private val maxOffset = max(0, lines.size - visible).toDouble()

    private val bandPaint = Paint().apply {
      shader = LinearGradient(
        0f, 0f, 0f, bandH.toFloat(), Color.parseColor("#221B66"), Color.parseColor("#16123A"), Shader.TileMode.CLAMP,
      )
    }
    private val amberPaint = Paint().apply { color = Color.parseColor("#FFB020") }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      textAlign = Paint.Align.CENTER
      typeface = face
      // The first size is derived from the row height, and `init` may shrink it afterwards.
      textSize = lineH / 1.45f
    }
    private val logoText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      typeface = face
      textSize = 18f * u
    }
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.parseColor("#4B3BF5")
      strokeWidth = 2.2f * u
      strokeCap = Paint.Cap.ROUND
    }

    init {
      // Shrink so the longest line fits a margin on each side.
      val maxWidth = outW * 0.92f
      var longest = lines.maxOfOrNull { textPaint.measureText(it) } ?: 0f
      // Shrinks by 5% per step, stopping at about 10 px even if the text still overflows. With no
      // lines, the longest width is 0 and the loop never runs.
      while (longest > maxWidth && textPaint.textSize > 10f) {
        textPaint.textSize *= 0.95f
        longest = lines.maxOfOrNull { textPaint.measureText(it) } ?: 0f
      }
    }

    override fun getBitmap(presentationTimeUs: Long): Bitmap {
      val tMs = presentationTimeUs / 1000.0
      val offset = offsetAt(tMs)
      // The cache key is the scroll position in whole pixels, so frames that would look identical
      // reuse the bitmap without redrawing.
      val key = (offset * lineH).roundToInt()
      if (key == lastKey) return current
      lastKey = key
      index = 1 - index
      val bm = bitmaps[index]
      draw(Canvas(bm), offset)
      current = bm
      return current
    }

    /** Fractional text-line offset at `tMs` — piecewise-linear integral of the speed. */
    private fun offsetAt(tMs: Double): Double {
      // Returns 0 when there are no events or every line already fits, so the text stays still.
      if (events.isEmpty() || maxOffset <= 0) return 0.0
      var acc = 0.0
      var i = 0
      while (i < events.size) {
        val ev = events[i]
        // Expects events in ascending `t` order, in milliseconds. Integration stops at the first
        // event that has not started by `tMs`.
        if (ev.t >= tMs) break
        val next = if (i + 1 < events.size) min(events[i + 1].t, tMs) else tMs
        // `rate` is in lines per second. For events (0 ms, 1.0) and (2000 ms, 0.5) at tMs = 3000,
        // the first adds 2.0 and the second adds 0.5, giving 2.5.
        acc += (ev.rate * (next - ev.t)) / 1000.0
        if (acc >= maxOffset) return maxOffset
        i += 1
      }
      // Negative rates can drive the total below zero, so the result is clamped to the range 0 to
      // `maxOffset`.
      return min(max(acc, 0.0), maxOffset)
    }

    private fun draw(c: Canvas, offset: Double) {
      // The bitmap is reused, so it is cleared fully first; pixels below the band stay
      // transparent, and the video shows through.
      c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
      c.drawRect(0f, 0f, outW.toFloat(), bandH.toFloat(), bandPaint)

      c.save()
      c.clipRect(0f, textTop, outW.toFloat(), textBottom)
      val fm = textPaint.fontMetrics
      // `ascent` is negative, so this places each baseline to centre the glyph height vertically
      // within its row.
      val baseShift = (lineH - (fm.descent - fm.ascent)) / 2f - fm.ascent
      // A fractional offset moves the lines by part of a row; for example, 2.5 shifts up by two
      // and a half rows.
      val scrollY = textTop - (offset * lineH).toFloat()
      for (i in lines.indices) {
        val top = scrollY + i * lineH
        // Rows wholly above or below the clipped text area are skipped, and partly visible rows
        // are cut by the clip.
        if (top + lineH < textTop) continue
        if (top > textBottom) continue
        c.drawText(lines[i], outW / 2f, top + baseShift, textPaint)
      }
      c.restore()

      // Accent line + logo.
      c.drawRect(0f, bandH - 4f * u, outW.toFloat(), bandH.toFloat(), amberPaint)
      drawLogo(c)
    }

    private fun drawLogo(c: Canvas) {
      // All icon geometry is in 540-wide layout units multiplied by `u`.
      val size = 30f * u
      val gap = 8f * u
      val top = 16f * u
      val left = 18f * u
      iconPaint.color = Color.parseColor("#4B3BF5")
      c.drawRoundRect(RectF(left, top, left + size, top + size), 8f * u, 8f * u, iconPaint)
      iconPaint.color = Color.WHITE
      c.drawRoundRect(RectF(left + 6f * u, top + 8f * u, left + 24f * u, top + 20f * u), 3f * u, 3f * u, iconPaint)
      val tail = Path().apply {
        moveTo(left + 9f * u, top + 19f * u)
        lineTo(left + 9f * u, top + 24f * u)
        lineTo(left + 14f * u, top + 19f * u)
        close()
      }
      c.drawPath(tail, iconPaint)
      c.drawLine(left + 11.5f * u, top + 12.5f * u, left + 11.5f * u, top + 15.5f * u, barPaint)
      c.drawLine(left + 15f * u, top + 11f * u, left + 15f * u, top + 17f * u, barPaint)
      c.drawLine(left + 18.5f * u, top + 12.5f * u, left + 18.5f * u, top + 15.5f * u, barPaint)

      val fm = logoText.fontMetrics
      // Centres the text's ascent-to-descent box on the icon's vertical midline.
      val baseline = top + size / 2f - (fm.ascent + fm.descent) / 2f
      c.drawText("budhvo", left + size + gap, baseline, logoText)
    }
  }
}
