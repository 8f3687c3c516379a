/*
 * Tests the model rules: chest rolls and their rarity odds, card upgrades and caps, initial
 * upgrade prices, level progression, run upgrade values, login streak rewards and the leaderboard.
 * Most tests call the model objects directly. Others build a GameState with explicit diamonds,
 * copies and levels, then mutate it between assertions. Random chest results are checked against
 * ranges, or by collecting the rarities seen over many opens, rather than against exact values.
 */
package com.lanleria.roundead.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric although no Android class is used: kotlin.random looks up android.os.Build on
// first use, and outside the sandbox that leaves Build broken for every later Robolectric test.
@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    /**
     * Opens 300 chests of one tier and quality and returns the set of rarities of all the cards
     * drawn. Presence or absence is therefore judged over a sample, not from the odds themselves.
     */
    private fun rarities(tier: ChestTier, quality: Int) =
        List(300) { Chests.open(tier, quality).cardIDs }.flatten().map { Cards.by(it).rarity }.toSet()

    @Test fun chestRewardsStayWithinTheirTierRanges() {
        // Runs 100 rounds over every tier. Each roll must fit the tier's diamond range, card count
        // range, and range of distinct card ids.
        repeat(100) {
            for (t in ChestTier.entries) {
                val r = Chests.open(t, 0)
                assertTrue(r.diamonds in t.diamondRange)
                assertTrue(r.cardIDs.size in t.countRange)
                assertTrue(r.cardIDs.toSet().size in t.typeRange)
            }
        }
        // Bonus cards come on top of the tier's count; a negative bonus adds nothing.
        assertTrue(Chests.open(ChestTier.COMMON, 0, bonusCards = 4).cardIDs.size in 5..7)
        assertTrue(Chests.open(ChestTier.COMMON, 0, bonusCards = -5).cardIDs.size in 1..3)
    }

    @Test fun chestQualityMovesOddsOutOfBase() {
        val plain = rarities(ChestTier.COMMON, 0)
        assertTrue(Rarity.BASE in plain)
        // At quality 0, COMMON chests must show no LEGENDARY or MYTHIC card in 300 opens.
        assertFalse(Rarity.LEGENDARY in plain || Rarity.MYTHIC in plain)
        // Quality 40 moves all 80 BASE weight into EPIC, LEGENDARY and MYTHIC.
        val high = rarities(ChestTier.COMMON, 40)
        // BASE then cannot appear at all, while MYTHIC must appear somewhere in the 300 opens.
        assertFalse(Rarity.BASE in high)
        assertTrue(Rarity.MYTHIC in high)
    }

    @Test fun cardUpgradeSpendsCopiesAndDiamondsOfTheCurrentLevel() {
        val s = GameState(diamonds = 100, cardCopies = mutableMapOf("split" to 10))
        // The first upgrade costs 0 diamonds and takes 1 copy (10 → 9). The next takes 4 copies
        // and 60 diamonds (9 → 5, 100 → 40).
        assertEquals(0, s.cardUpgradeCost("split"))
        assertTrue(s.upgradeCard("split"))
        assertEquals(9, s.cardCopiesOwned("split")); assertEquals(100, s.diamonds)
        assertEquals(60, s.cardUpgradeCost("split"))
        assertTrue(s.upgradeCard("split"))
        assertEquals(5, s.cardCopiesOwned("split")); assertEquals(40, s.diamonds); assertEquals(2, s.cardLevel("split"))
        // Level 2 needs 9 copies and 90 diamonds: refused without spending while either is short.
        assertFalse(s.upgradeCard("split"))
        s.cardCopies["split"] = 9
        // With 9 copies but only 40 of the 90 diamonds, the upgrade is still refused and nothing
        // is spent.
        assertFalse(s.upgradeCard("split"))
        assertEquals(9, s.cardCopiesOwned("split")); assertEquals(40, s.diamonds); assertEquals(2, s.cardLevel("split"))
    }

    @Test fun cappedCardsStopAtTheirMaxLevel() {
        // twin is already maxed at level 2, so plenty of copies and diamonds still buy nothing.
        val s = GameState(diamonds = 10_000, cardCopies = mutableMapOf("twin" to 100), cardLevels = mutableMapOf("twin" to 2))
        assertTrue(s.cardMaxed("twin"))
        assertFalse(s.upgradeCard("twin"))
        // A stored level above the cap reads back as the cap, 2.
        s.cardLevels["twin"] = 9
        assertEquals(2, s.cardLevel("twin")); assertEquals(3, s.ballCount)
        // power is not maxed even at level 50.
        s.cardLevels["power"] = 50
        assertFalse(s.cardMaxed("power"))
        assertEquals(3, Cards.level(7)); assertEquals(1 to 4, Cards.copiesToNext(7))
        // With cap 2, 100 copies stop at level 2, and both halves of copiesToNext read 2.
        assertEquals(2, Cards.level(100, cap = 2)); assertEquals(2 to 2, Cards.copiesToNext(100, cap = 2))
    }

    @Test fun initialUpgradesGrowInPriceAndStopAtMaxLevel() {
        val dmg = InitialUpgrades.by("baseDamage")
        // The price rises with the current level: 25, then 26 at level 1, then 38 at level 10.
        assertEquals(25, dmg.cost(0)); assertEquals(26, dmg.cost(1)); assertEquals(38, dmg.cost(10))
        val s = GameState(diamonds = 51)
        // 51 diamonds is exactly 25 + 26, so two levels can be bought, leaving 0 and refusing a
        // third.
        assertTrue(s.buy(dmg)); assertTrue(s.buy(dmg))
        assertEquals(0, s.diamonds); assertEquals(2, s.upLevel("baseDamage"))
        assertFalse(s.buy(dmg))
        val luck = InitialUpgrades.by("keyLuck")
        // At maxLevel, canAfford is false even with 1,000,000 diamonds, and buy spends nothing.
        s.initUpLevels["keyLuck"] = luck.maxLevel; s.diamonds = 1_000_000
        assertFalse(s.canAfford(luck)); assertFalse(s.buy(luck))
        assertEquals(1_000_000, s.diamonds); assertEquals(luck.maxLevel, s.upLevel("keyLuck"))
    }

    @Test fun levelsGrowRingsAndStopAtEndless() {
        val s = GameState(level = 3, maxLevelReached = 10)
        // ringsPerLevel maps level 1 to 6, 2 to 9, 3 to 14 and 12 to 16 rings.
        assertEquals(listOf(6, 9, 14, 16), listOf(1, 2, 3, 12).map(s::ringsPerLevel))
        s.completeLevel()
        // completeLevel raises level by one, and maxLevelReached stays at 10 while it is higher.
        assertEquals(4, s.level); assertEquals(10, s.maxLevelReached)
        s.level = Worlds.MAX_LEVEL - 1
        // The second call at MAX_LEVEL does not go past it. maxLevelReached follows level up, and
        // isEndless holds there.
        s.completeLevel(); s.completeLevel()
        assertEquals(Worlds.MAX_LEVEL, s.level); assertEquals(Worlds.MAX_LEVEL, s.maxLevelReached)
        assertTrue(s.isEndless)
    }

    @Test fun runUpgradeValueJumpsEveryTenLevelsUpToFiveTimes() {
        // The points fit (level + 1) × (1 + min(level / 10, 4)). For example, level 10 gives 11 ×
        // 2 = 22, and level 100 gives 101 × 5 = 505.
        assertEquals(listOf(1, 10, 22, 205, 505), listOf(0, 9, 10, 40, 100).map(RunUpgrades::value))
    }

    @Test fun loginStreakCyclesWeeklyWithABetterChestEachWeek() {
        // Days count from 0: days 0, 3 and 6 give fixed diamonds or keys, and day 8 repeats the
        // reward of day 0.
        assertEquals(StreakReward.Diamonds(15), LoginStreak.reward(0))
        assertEquals(StreakReward.Keys(2), LoginStreak.reward(3))
        assertEquals(StreakReward.Diamonds(60), LoginStreak.reward(6))
        // Each seventh day gives a chest whose tier rises with the week: COMMON at 7, SILVER at
        // 14, GOLD at 70.
        assertEquals(StreakReward.Chest(ChestTier.COMMON), LoginStreak.reward(7))
        assertEquals(StreakReward.Diamonds(15), LoginStreak.reward(8))
        assertEquals(StreakReward.Chest(ChestTier.SILVER), LoginStreak.reward(14))
        assertEquals(StreakReward.Chest(ChestTier.GOLD), LoginStreak.reward(70))
    }

    @Test fun leaderboardRanksThePlayerAmongBots() {
        // 10,000 ranks first, 612 ranks second, and 0 ranks last, at totalPlayers.
        assertEquals(1, Leaderboard.rank(10_000))
        assertEquals(2, Leaderboard.rank(612))
        assertEquals(Leaderboard.totalPlayers, Leaderboard.rank(0))
        val e = Leaderboard.entries(612, "Me", "x", 0)
        // The list holds totalPlayers entries including the player, sorted by score from high to
        // low.
        assertEquals(Leaderboard.totalPlayers, e.size)
        assertEquals(e.sortedByDescending { it.score }.map { it.score }, e.map { it.score })
        // A player tied with a bot stays below it in the list.
        assertEquals(2, e.indexOfFirst { it.isPlayer })
    }
}
