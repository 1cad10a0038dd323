package com.selterex.app.ads

/** The networks of banner waterfalls; [network] is the name the server's waterfalls use. */
enum class Banner(val network: String) {
	/**
	 * Only "admob" and "verizon" have adapters; AdController skips the other names.
	 */
	AdMob("admob"),
	MoPub("mopub"),
	Facebook("facebook"),
	Verizon("verizon")
}
