/*
 * Holds the fixed card catalogue and the math linking copy counts to levels. Each effect lambda
 * turns a level into localized text, mostly clamped with minOf. copiesForLevel gives triangular
 * totals, level inverts them by counting upward, and copiesToNext reports progress within the
 * current level; a cap of 0 means no limit.
 */
package com.lanleria.roundead.model

import com.lanleria.roundead.core.tr
import java.util.Locale
import kotlin.math.pow

object Cards {
    /**
     * Three cards per rarity, from BASE to MYTHIC; ids must stay unique because by takes the first
     * match.
     */
    val all: List<Card> = listOf(
        Card("power", "card.power.name", Rarity.BASE, "burst.fill") { lvl ->
            tr("card.power.eff", String.format(Locale.US, "%.1f", powerMult(lvl)))
        },
        Card("greed", "card.greed.name", Rarity.BASE, "dollarsign.circle.fill") { lvl ->
            tr("card.greed.eff", lvl * 8)
        },
        Card("treasury", "card.treasury.name", Rarity.BASE, "diamond.fill") { lvl ->
            tr("card.treasury.eff", lvl * 8)
        },

        Card("split", "card.split.name", Rarity.RARE, "arrow.triangle.branch") { lvl ->
            tr("card.split.eff", minOf(lvl * 5, 50))
        },
        Card("velocity", "card.velocity.name", Rarity.RARE, "speedometer") { lvl ->
            tr("card.velocity.eff", minOf(lvl * 6, 60))
        },
        Card("slowmo", "card.slowmo.name", Rarity.RARE, "tortoise.fill") { lvl ->
            tr("card.slowmo.eff", minOf(lvl * 8, 50))
        },

        Card("keyMagnet", "card.keyMagnet.name", Rarity.EPIC, "key.fill") { lvl ->
            tr("card.keyMagnet.eff", lvl * 10)
        },
        Card("freeze", "card.freeze.name", Rarity.EPIC, "snowflake") { lvl ->
            tr("card.freeze.eff", minOf(lvl * 6, 60))
        },
        Card("ram", "card.ram.name", Rarity.EPIC, "hammer.fill") { lvl ->
            tr("card.ram.eff", minOf(lvl * 40, 400))
        },

        Card("berserk", "card.berserk.name", Rarity.LEGENDARY, "flame.fill") { lvl ->
            tr("card.berserk.eff", minOf(lvl * 15, 150))
        },
        Card("twin", "card.twin.name", Rarity.LEGENDARY, "circle.grid.2x1.fill", maxLevel = 2) { lvl ->
            tr("card.twin.eff", minOf(lvl, 2) + 1)
        },
        Card("fortune", "card.fortune.name", Rarity.LEGENDARY, "gift.fill") { lvl ->
            tr("card.fortune.eff", lvl)
        },

        Card("phoenix", "card.phoenix.name", Rarity.MYTHIC, "bird.fill", maxLevel = 5) { lvl ->
            tr("card.phoenix.eff", lvl)
        },
        Card("annihilator", "card.annihilator.name", Rarity.MYTHIC, "burst") { lvl ->
            tr("card.annihilator.eff", lvl + 3)
        },
        Card("ringlord", "card.ringlord.name", Rarity.MYTHIC, "circles.hexagonpath.fill") { lvl ->
            tr("card.ringlord.eff", minOf(lvl * 5, 50))
        },
    )

    /**
     * Level 0 gives 1.0 and level 3 gives 3.375; the power effect prints one decimal, so 3.375
     * shows as 3.4.
     */
    fun powerMult(level: Int): Double = 1.5.pow(level.toDouble())

    /**
     * Throws NoSuchElementException when no card has this id.
     */
    fun by(id: String): Card = all.first { it.id == id }

    fun byRarity(r: Rarity): List<Card> = all.filter { it.rarity == r }

    /**
     * Total copies a level needs: 1, 3, 6 and 10 for levels 1 to 4.
     */
    fun copiesForLevel(level: Int): Int = level * (level + 1) / 2

    fun level(copies: Int, cap: Int = 0): Int {
        if (copies <= 0) return 0
        var lvl = 1
        // Climbs while the next level's total still fits: 5 copies stop at level 2 because level 3
        // needs 6.
        while (copiesForLevel(lvl + 1) <= copies) lvl += 1
        return if (cap > 0) minOf(lvl, cap) else lvl
    }

    fun copiesToNext(copies: Int, cap: Int = 0): Pair<Int, Int> {
        val lvl = level(copies)
        // At or past a positive cap it returns (cap, cap), since consecutive triangular totals
        // differ by cap, so the bar reads full.
        if (cap > 0 && lvl >= cap) {
            val need = copiesForLevel(cap) - copiesForLevel(cap - 1)
            return need to need
        }
        // Otherwise reports progress inside the level: 5 copies give (2, 3), and 0 copies give (0,
        // 1).
        val cur = copiesForLevel(lvl)
        val nxt = copiesForLevel(lvl + 1)
        return (copies - cur) to (nxt - cur)
    }
}
