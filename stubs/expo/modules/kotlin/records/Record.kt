// Stand-in for Expo's runtime (expo-modules-core), which can't be had here: only what the module calls.
package expo.modules.kotlin.records

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** A JavaScript object converted into a class whose `@Field` properties are set by name. */
interface Record

@Target(AnnotationTarget.FIELD)
annotation class Field

/** Sets each `@Field` that `map` has a key for; a missing key keeps the field's default. */
fun <T : Record> toRecord(cls: Class<T>, map: Any?): T = cls.getDeclaredConstructor().newInstance().also {
  for (f in cls.declaredFields) {
    if (!f.isAnnotationPresent(Field::class.java) || !(map as Map<*, *>).containsKey(f.name)) continue
    f.isAccessible = true
    f.set(it, convert(map[f.name], f.genericType))
  }
}

@Suppress("UNCHECKED_CAST")
private fun convert(value: Any?, type: Type): Any? = when {
  type == Int::class.java -> (value as Number).toInt()
  type == Double::class.java -> (value as Number).toDouble()
  type is ParameterizedType && value is List<*> -> value.map { convert(it, type.actualTypeArguments[0]) }
  type is Class<*> && Record::class.java.isAssignableFrom(type) -> toRecord(type as Class<Record>, value)
  else -> value
}
