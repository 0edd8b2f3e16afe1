// Stand-in for Expo's runtime (expo-modules-core), which can't be had here: only what the module calls.
package expo.modules.kotlin

/** Settles the JavaScript promise of one call. The host hands it in. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
