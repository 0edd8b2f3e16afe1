// Stand-in for Expo's runtime (expo-modules-core), which can't be had here: only what the module calls.
package expo.modules.kotlin.modules

import android.content.Context
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.records.toRecord

/** What the host gives a module: `reactContext` is the Android context. */
class AppContext(val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext

  /** Set by the host: receives every event that the module sends. */
  var eventListener: (String, Map<String, Any?>) -> Unit = { _, _ -> }

  fun sendEvent(name: String, body: Map<String, Any?>) = eventListener(name, body)

  abstract fun definition(): ModuleDefinition
}

/** The module's functions, which the host calls by name. */
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  val functions = mutableMapOf<String, AsyncFunctionComponent>()

  init {
    block()
  }

  fun Name(name: String) = Unit

  fun Events(vararg names: String) = Unit

  /** The first argument is converted to `R`; the body settles the promise. */
  inline fun <reified R : Record> AsyncFunction(name: String, noinline body: (R, Promise) -> Unit) =
    add(name) { args, promise -> body(toRecord(R::class.java, args[0]), promise) }

  /** Takes no argument; the return value resolves the promise. */
  fun AsyncFunction(name: String, body: () -> Any?) = add(name) { _, promise -> promise.resolve(body()) }

  fun add(name: String, body: (List<Any?>, Promise) -> Unit) = AsyncFunctionComponent(body).also { functions[name] = it }
}

class AsyncFunctionComponent(private val body: (List<Any?>, Promise) -> Unit) {
  private var queue: Queues? = null

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  /** Called by the host with JavaScript-like arguments: maps, lists, strings and numbers. */
  fun call(args: List<Any?>, promise: Promise) {
    if (queue == Queues.MAIN) Handler(Looper.getMainLooper()).post { body(args, promise) } else body(args, promise)
  }
}
