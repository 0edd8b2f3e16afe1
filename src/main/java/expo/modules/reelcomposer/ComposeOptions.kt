package expo.modules.reelcomposer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** What the app passes to `compose`. */
class ComposeOptions : Record {
  @Field val inputUri: String = ""
  @Field val width: Int = 1080
  @Field val height: Int = 1920
  @Field val lines: List<String> = emptyList()
  @Field val visibleLines: Int = 3
  @Field val events: List<RateEvent> = emptyList()
}

/** From `t` (ms of video time) until the next event, the text scrolls at `rate` lines a second. */
class RateEvent : Record {
  @Field val t: Double = 0.0
  @Field val rate: Double = 0.0
}
