package com.jallevel.foundation.network.retrofit.format

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a boxed number as zero where the server sends an empty value, and as itself otherwise.
 */
open class Default0Adapter<T : Number>(private val zero: T, private val read: (JsonElement) -> T) : JsonDeserializer<T> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T =
        if (json.asString.isEmpty()) zero else read(json)
}

class LongDefault0Adapter : Default0Adapter<Long>(0L, JsonElement::getAsLong)

class IntegerDefault0Adapter : Default0Adapter<Int>(0, JsonElement::getAsInt)

class DoubleDefault0Adapter : Default0Adapter<Double>(0.0, JsonElement::getAsDouble)

class FloatDefault0Adapter : Default0Adapter<Float>(0f, JsonElement::getAsFloat)
