/*
 * Kinds of game list filter that a GameFilter holds.
 */
package com.selterex.app.model

enum class GameFilterType {
    /**
     * Names are kept in the saved settings JSON; rankings and collegeDivision match no game.
     */
    team, division, conference, rankings, collegeDivision, favorites
}
