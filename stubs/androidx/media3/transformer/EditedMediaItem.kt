// Stand-in for Media3's transformer package, which isn't served here. Nothing is encoded, so the
// encoder settings are not kept.
package androidx.media3.transformer

import android.content.Context
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor

class Effects(val audioProcessors: List<AudioProcessor>, val videoEffects: List<Effect>)

class EditedMediaItem private constructor(val mediaItem: MediaItem, val effects: Effects) {
  class Builder(private val mediaItem: MediaItem) {
    private var effects = Effects(emptyList(), emptyList())

    fun setEffects(effects: Effects) = apply { this.effects = effects }

    fun build() = EditedMediaItem(mediaItem, effects)
  }
}

class VideoEncoderSettings {
  class Builder {
    /**
     * The bitrate is dropped in this stub, unlike Media3, whose builder keeps it for the settings
     * it builds.
     */
    fun setBitrate(bitrate: Int) = this

    fun build() = VideoEncoderSettings()
  }
}

class DefaultEncoderFactory {
  class Builder(context: Context) {
    fun setRequestedVideoEncoderSettings(settings: VideoEncoderSettings) = this

    fun build() = DefaultEncoderFactory()
  }
}
