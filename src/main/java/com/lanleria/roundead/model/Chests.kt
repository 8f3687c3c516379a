/*
 * Rolls a chest's contents: diamonds from the tier's range, then distinct card ids chosen by
 * weighted rarity, padded with repeats to the final count and shuffled. Quality first moves weight
 * from base toward the higher rarities.
 */
package com.lanleria.roundead.model

object Chests {
    fun open(tier: ChestTier, quality: Int, bonusCards: Int = 0): ChestReward {
        val diamonds = tier.diamondRange.random()

        val weights = tier.baseWeights.toMutableMap()
        // The shift is capped at the BASE weight so BASE never goes negative, and the
        // 0.5/0.35/0.15 split sums to 1, so the total weight is unchanged. For example, COMMON at
        // quality 5 gives shift 10: BASE 70, EPIC 7, LEGENDARY 3.5, MYTHIC 1.5.
        val shift = minOf(weights[Rarity.BASE] ?: 0.0, quality * 2.0)
        weights[Rarity.BASE] = (weights[Rarity.BASE] ?: 0.0) - shift
        weights[Rarity.EPIC] = (weights[Rarity.EPIC] ?: 0.0) + shift * 0.5
        weights[Rarity.LEGENDARY] = (weights[Rarity.LEGENDARY] ?: 0.0) + shift * 0.35
        weights[Rarity.MYTHIC] = (weights[Rarity.MYTHIC] ?: 0.0) + shift * 0.15

        val typeCount = tier.typeRange.random()
        val unique = mutableListOf<String>()
        var guard = 0
        // The guard allows at most 60 attempts, because rolls that hit an empty rarity or a
        // repeated id add nothing.
        while (unique.size < typeCount && guard < 60) {
            guard++
            val rarity = rollRarity(weights)
            val picks = Cards.byRarity(rarity)
            val c = picks.randomOrNull()
            if (c != null && !unique.contains(c.id)) unique.add(c.id)
        }
        if (unique.isEmpty()) unique.add(Cards.byRarity(Rarity.BASE).randomOrNull()?.id ?: "power")

        val totalCount = maxOf(unique.size, tier.countRange.random()) + maxOf(0, bonusCards)
        val cardIds = unique.toMutableList()
        repeat(totalCount - unique.size) { cardIds.add(unique.random()) }
        cardIds.shuffle()

        return ChestReward(tier, diamonds, cardIds)
    }

    private fun rollRarity(weights: Map<Rarity, Double>): Rarity {
        val total = weights.values.sum()
        if (total <= 0) return Rarity.BASE
        // The roll lies in [0, total) and is walked cumulatively in Rarity's declaration order, so
        // zero-weight rarities are never returned.
        var roll = Math.random() * total
        for (r in Rarity.entries) {
            roll -= weights[r] ?: 0.0
            if (roll < 0) return r
        }
        return Rarity.BASE
    }
}
