package app.dorvavio.home

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

// Content of a JSON primitive, or null when it is JSON null.
internal fun JsonPrimitive.contentOrNullSafe(): String? = if (this is JsonNull) null else content
