package com.selterex.app.ui.stats

import com.brandongogetap.stickyheaders.exposed.StickyHeader

/** A section of a MultiStatsList, pinned while its rows scroll: its title and column labels. */
class MultiStatsHeader(val title: String, val labels: List<String>) : StickyHeader
