package com.selterex.app.model

import com.squareup.moshi.JsonClass

/** The ad networks ("admob", "verizon") to try, in order, for one placement ("banner", "native"). */
@JsonClass(generateAdapter = true)
data class Waterfall(val placement: String, val networks: List<String>)
