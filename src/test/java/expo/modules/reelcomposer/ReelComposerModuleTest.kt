/*
 * Drives the module through the shared Host, the way the app's JavaScript would. Each test calls
 * `compose` with a 270×480 reel of the bundled one-second clip plus its own options, then runs the
 * main looper until the promise settles. The Transformer stub writes each frame's overlay bitmaps
 * as consecutive PNGs, so `frames` splits the reel back into bitmaps and tests compare them pixel
 * by pixel or frame to frame. Other tests check the progress events the host collects,
 * cancellation, and a missing input, and that no `reel-` file stays in the cache after a failure.
 */
package expo.modules.reelcomposer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReelComposerModuleTest {
  private val host = Host()

  /** A 270×480 reel of the one-second test clip: 30 frames, bandH 173. */
  private fun options(vararg options: Pair<String, Any>) = mapOf(
    "inputUri" to "file://" + File("src/test/resources/one-second.mp4").absolutePath,
    "width" to 270,
    "height" to 480,
  ) + options

  private fun reels() = RuntimeEnvironment.getApplication().cacheDir.list()!!.filter { it.startsWith("reel-") }

  private fun compose(vararg options: Pair<String, Any>) = host.call("compose", options(*options)).also { host.run(it) }

  /** The PNG frames that the Transformer stand-in wrote into the reel. */
  private fun frames(call: Call): List<Bitmap> {
    val bytes = call.reel().readBytes()
    val frames = mutableListOf<Bitmap>()
    var start = 0
    // Each pass cuts out one PNG: its 8-byte signature, then chunks made of a 4-byte length, a
    // 4-byte type, the data and a 4-byte CRC (12 bytes plus the length), up to and including IEND.
    while (start < bytes.size) {
      var end = start + 8
      do {
        val type = String(bytes, end + 4, 4)
        end += 12 + ByteBuffer.wrap(bytes, end, 4).int
      } while (type != "IEND")
      frames += BitmapFactory.decodeByteArray(bytes, start, end - start)
      start = end
    }
    return frames
  }

  @Test
  fun composeResolvesWithTheReel() {
    val call = compose("lines" to listOf("One", "Two"))
    assertTrue((call.value as Map<*, *>)["uri"].toString().startsWith("file://"))
    // The one-second clip at the stub's 30 fps gives 30 frames.
    assertEquals(30, frames(call).size)
  }

  @Test
  fun progressEventsRise() {
    compose()
    val progress = host.events.map { it["progress"] as Int }
    assertTrue(progress.size >= 2 && progress.zipWithNext().all { (a, b) -> a < b })
  }

  @Test
  fun cancelStopsTheExport() {
    val call = host.call("compose", options())
    val looper = shadowOf(Looper.getMainLooper())
    // Frames are written about 33 ms apart, so by 400 ms only part of the 30 frames exists and the
    // cancel lands mid-export.
    looper.idleFor(Duration.ofMillis(400))
    val sent = host.events.size
    host.run(host.call("cancel"))
    host.run(call)
    assertTrue(sent > 0)
    // No progress event may follow the cancel.
    assertEquals(sent, host.events.size)
    assertEquals("ERR_CANCELLED", call.code)
    assertEquals(listOf<String>(), reels())
  }

  @Test
  fun missingInputRejectsAndLeavesNoReel() {
    val call = compose("inputUri" to "file:///no/such.mp4")
    assertEquals("ERR_COMPOSE", call.code)
    assertEquals(listOf<String>(), reels())
  }

  @Test
  fun textScrollsAtTheRatesUntilTheLastLineReachesTheBottomRow() {
    val lines = "lines" to listOf("One", "Two", "Three", "Four")
    // 10 lines a second from 300 to 400 ms and from 500 ms on; the second line reaches the
    // bottom row at 600 ms. Frame i is at i/30 s.
    val events = "events" to listOf(300, 400, 500).zip(listOf(10, 0, 10)) { t, rate -> mapOf("t" to t, "rate" to rate) }
    val scrolled = frames(compose(lines, events, "visibleLines" to 2)).zipWithNext { a, b -> if (a.sameAs(b)) "=" else "~" }
    // Of the 29 pairs of neighbouring frames, frames 0–9 match (to 300 ms), 9–12 differ (to 400
    // ms), 12–15 match, 15–18 differ (to 600 ms), and 18–29 match.
    assertEquals("=========~~~===~~~===========", scrolled.joinToString(""))
    val fixed = frames(compose(lines, events, "visibleLines" to 4))
    assertTrue(fixed.all { it.sameAs(fixed[0]) })
  }

  @Test
  fun bandIsDrawnAboveTransparentContentAndLongLinesFitTheMargins() {
    Typeface.createFromAsset(RuntimeEnvironment.getApplication().assets, "fonts/PlusJakartaSans_700Bold.ttf")
    val band = frames(compose())[0]
    assertEquals(Color.parseColor("#221B66"), band.getPixel(269, 0))
    assertEquals(Color.parseColor("#FFB020"), band.getPixel(135, 172))
    // Row 172 is the band's last row (bandH 173), so everything from row 173 down must be
    // transparent.
    assertTrue((173 until 480).all { y -> (0 until 270).all { x -> band.getPixel(x, y) == Color.TRANSPARENT } })
    val long = frames(compose("lines" to listOf("A line that is far too long for the width of the band")))[0]
    // The outer 4% columns on each side are 0..10 and 260..269.
    assertTrue((0 until 480).all { y -> ((0..10) + (260..269)).all { x -> long.getPixel(x, y) == band.getPixel(x, y) } })
  }
}
