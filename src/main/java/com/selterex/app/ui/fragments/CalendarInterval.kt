package com.selterex.app.ui.fragments

/** How much of the schedule the game list shows at a time. */
enum class CalendarInterval {
    /**
     * Declaration order sets ordinal and compareTo: Day, Week, Month.
     */
    Day, Week, Month
}
