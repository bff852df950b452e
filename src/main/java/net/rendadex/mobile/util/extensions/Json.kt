/*
 * Lets a JSONArray of objects be iterated with for-in and mapped to non-null results, and lets
 * Gson parse into a reified generic type.
 */
package net.rendadex.mobile.util.extensions

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each element is cast to JSONObject, so a non-object element throws ClassCastException during
 * iteration.
 */
operator fun JSONArray.iterator(): Iterator<JSONObject> = (0 until length())
        .asSequence()
        .map { get(it) as JSONObject }
        .iterator()

inline fun<R> JSONArray.mapNotNull(transform: (JSONObject) -> R?): List<R> {
    return mapNotNullTo(ArrayList(length()), transform)
}

inline fun <R, C: MutableCollection<in R>> JSONArray.mapNotNullTo(destination: C, transform: (JSONObject) -> R?): C {
    for (item in this) {
        transform(item)?.let { mapped -> destination.add(mapped) }
    }
    return destination
}

inline fun <reified T> Gson.fromJson(json: String): T = fromJson(json, object: TypeToken<T>(){}.type)
