// Stand-in for Expo's runtime (expo-modules-core), which can't be had here: only what the module calls.
package expo.modules.kotlin.functions

enum class Queues { MAIN }
