/*
 * Builds the single Moshi instance used both by SeasonApi's Retrofit converter and by the
 * database's json column, so server responses and stored rows share one format. JodaAdapters turn
 * joda dates into ISO strings and back. HomeAwayAdapter's factory handles every HomeAway<T> by
 * passing each side to T's own adapter.
 */
package com.selterex.library.base.json

import com.selterex.library.base.model.HomeAway
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.Types
import okio.BufferedSource
import org.joda.time.DateTime
import org.joda.time.LocalDate
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * The one Moshi instance of the library: the models' generated adapters plus joda DateTime
 * ("2026-09-13T12:00:00-05:00", its offset kept) and LocalDate ("2026-09-13").
 */
object JsonParser {

    /**
     * Adapters added here are consulted before the generated ones, so joda types and HomeAway
     * always go through the adapters below.
     */
    val moshi: Moshi = Moshi.Builder().add(JodaAdapters()).add(HomeAwayAdapter.FACTORY).build()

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

/**
 * [HomeAway] with each side read by its type argument's adapter, so a `HomeAway<String?>` takes
 * null sides (the generated adapter would refuse them for a plain `T`).
 */
internal class HomeAwayAdapter(private val side: JsonAdapter<Any?>) : JsonAdapter<HomeAway<Any?>>() {
    override fun fromJson(reader: JsonReader): HomeAway<Any?> {
        var home: Any? = null
        var away: Any? = null
        reader.beginObject()
        // Unknown keys are skipped, and a missing home or away key leaves that side null.
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "home" -> home = side.fromJson(reader)
                "away" -> away = side.fromJson(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return HomeAway(home, away)
    }

    /**
     * FACTORY wraps this adapter in nullSafe, which writes a null HomeAway itself, so value is not
     * null here.
     */
    override fun toJson(writer: JsonWriter, value: HomeAway<Any?>?) {
        writer.beginObject().name("home")
        side.toJson(writer, value!!.home)
        writer.name("away")
        side.toJson(writer, value.away)
        writer.endObject()
    }

    companion object {
        val FACTORY = JsonAdapter.Factory { type, _, moshi ->
            if (type is ParameterizedType && Types.getRawType(type) == HomeAway::class.java) {
                // The side adapter is null-safe, so a JSON null side reads as null even for Float:
                // {"home":"7","away":null} becomes HomeAway("7", null).
                HomeAwayAdapter(moshi.adapter<Any?>(type.actualTypeArguments[0]).nullSafe()).nullSafe()
            } else null
        }
    }
}
