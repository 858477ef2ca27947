package com.veltevia.staffapp.data.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Lenient Boolean deserializer — accepts JSON booleans, 1/0 numbers, and
 * "true"/"false"/"yes"/"no"/"1"/"0" strings.
 *
 * Null and unrecognised primitive values fall back to `false`.
 */
class FlexibleBooleanAdapter : JsonDeserializer<Boolean> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): Boolean {
        if (json == null || json.isJsonNull) return false
        // An array or object here makes asJsonPrimitive throw instead of returning false.
        val p = json.asJsonPrimitive
        return when {
            p.isBoolean -> p.asBoolean
            // Fractions truncate toward zero, so 0.5 gives false and 1.5 gives true.
            p.isNumber -> p.asInt != 0
            // Matching ignores case and surrounding spaces, so " Yes " is true and "no" is false.
            p.isString -> when (p.asString.trim().lowercase()) {
                "true" , "yes" , "1" -> true
                else -> false
            }
            else -> false
        }
    }
}
