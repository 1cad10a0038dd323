package com.selterex.library.base.model

/** A row of the game list: games and the list's own header, ad and bye items. */
interface GameItem

/** A row of the plays list: plays and their drive, inning or period headers. */
interface PlayItem

/** A row of a standings table. */
interface StandingsTableItem

/** A row of a stats table, which is drawn as a header row or a data row. */
interface StatRowItem {
    /**
     * Decides which of the two row layouts the table uses for this item.
     */
    val isHeader: Boolean
}

/** Something alerts can be set for: a game or a team. */
interface Alarmable {
    /** The key of its stored [Alarm]: "g<id>" for a game, "t<id>" for a team. */
    val alarmId: String
}
