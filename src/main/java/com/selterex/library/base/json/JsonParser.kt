package com.selterex.library.base.json

import com.squareup.moshi.FromJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import okio.BufferedSource
import org.joda.time.DateTime
import org.joda.time.LocalDate
import java.lang.reflect.Type

/**
 * The one Moshi instance of the library: the models' generated adapters plus joda DateTime
 * ("2026-09-13T12:00:00-05:00", its offset kept) and LocalDate ("2026-09-13").
 */
object JsonParser {

    val moshi: Moshi = Moshi.Builder().add(JodaAdapters()).build()

    fun <T> parse(source: BufferedSource, type: Class<T>): T? = moshi.adapter(type).fromJson(source)

    fun <T> fromJson(json: String, type: Type): T? = moshi.adapter<T>(type).fromJson(json)

    fun <T> toJson(value: T, type: Type): String = moshi.adapter<T>(type).toJson(value)
}

internal class JodaAdapters {
    @FromJson fun dateTime(json: String): DateTime = DateTime.parse(json)
    @ToJson fun dateTime(value: DateTime): String = value.toString()
    @FromJson fun localDate(json: String): LocalDate = LocalDate.parse(json)
    @ToJson fun localDate(value: LocalDate): String = value.toString()
}
