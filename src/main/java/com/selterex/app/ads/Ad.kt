package com.selterex.app.ads

/**
 * A place in the app that shows ads: a banner slot or the game list's natives. Its adapters are
 * created for it, and analytics count their events under it.
 */
interface Ad {

	/** The waterfall this place requests through: [AdController.BANNER] or [AdController.NATIVE]. */
	val placement: String
}
