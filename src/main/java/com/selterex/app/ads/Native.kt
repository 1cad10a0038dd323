package com.selterex.app.ads

/** The networks of native waterfalls; [network] is the name the server's waterfalls use. */
enum class Native(val network: String) {
	/**
	 * AdProvider.type only yields AdMob or Verizon; the other values only name waterfall entries.
	 */
	AdMob("admob"),
	MoPub("mopub"),
	Facebook("facebook"),
	Verizon("verizon")
}
