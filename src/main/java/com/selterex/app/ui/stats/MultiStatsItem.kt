package com.selterex.app.ui.stats

/** A player's line in a MultiStatsList, drawn by MultiStatsRowView. */
class MultiStatsItem(val statItem: StatItem) {

    /** [stats] are the values in the columns of the section's MultiStatsHeader. */
    class StatItem(
        val name: String,
        val position: String,
        val stats: List<String>,
        val externalId: String
    )
}
