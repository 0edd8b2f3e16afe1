package expo.modules.reelcomposer

import android.net.Uri
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One call's promise, as the app's JavaScript would await it. */
class Call : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    settled = true
    this.code = code
    this.message = message
  }

  /** The reel file that the resolved uri names. */
  fun reel() = File(Uri.parse((value as Map<*, *>)["uri"] as String).path!!)
}

/** The host's part: loads the module that expo-module.config.json names and calls it by name. */
class Host {
  val events = mutableListOf<Map<String, Any?>>()
  val module = Class.forName(
    JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules").getString(0)
  ).getDeclaredConstructor().newInstance() as Module
  private val functions = module.definition().functions

  init {
    module.appContext = AppContext(RuntimeEnvironment.getApplication())
    module.eventListener = { name, body ->
      println("$name $body")
      events += body
    }
  }

  fun call(name: String, vararg args: Any?) = Call().also { functions.getValue(name).call(args.toList(), it) }

  /** Runs the main looper until `call` settles or nothing is left to run. */
  fun run(call: Call) {
    val looper = shadowOf(Looper.getMainLooper())
    looper.idle()
    while (!call.settled && looper.nextScheduledTaskTime != Duration.ZERO) looper.runToNextTask()
  }
}

/** JSON as the app's JavaScript object: maps, lists, strings and numbers. */
fun js(v: Any?): Any? = when (v) {
  is JSONObject -> v.keys().asSequence().associateWith { js(v.get(it)) }
  is JSONArray -> (0 until v.length()).map { js(v.get(it)) }
  else -> v
}

/** mvn test -Dtest=ReelComposerExample -Doptions='{…}' -DsaveTo=reel.mp4 [-DcancelAfterMs=…] */
@RunWith(RobolectricTestRunner::class)
class ReelComposerExample {
  @Test
  fun compose() {
    val host = Host()
    val call = host.call("compose", js(JSONObject(System.getProperty("options", "{}"))))
    System.getProperty("cancelAfterMs")?.let {
      Handler(Looper.getMainLooper()).postDelayed({ host.call("cancel") }, it.toLong())
    }
    host.run(call)
    when {
      call.code != null -> println("rejected ${call.code}: ${call.message}")
      call.settled -> {
        println("resolved ${call.value}")
        System.getProperty("saveTo")?.let { call.reel().copyTo(File(it), overwrite = true) }
      }
      else -> println("not settled")
    }
  }
}
