package com.lanleria.roundead.model

import com.lanleria.roundead.core.BigNumber
import kotlinx.serialization.Serializable
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The complete, persistent state of one save.
 */
@Serializable
class GameState(
    var diamonds: Int = 0,
    var keys: Int = 0,
    var level: Int = 1,
    var maxLevelReached: Int = 1,
    var endlessBest: Int = 0,

    var cardCopies: MutableMap<String, Int> = mutableMapOf(),
    var cardLevels: MutableMap<String, Int> = mutableMapOf(),
    var initUpLevels: MutableMap<String, Int> = mutableMapOf(),

    var levelCoins: MutableMap<Int, Int> = mutableMapOf(),
    var levelKeys: MutableMap<Int, Int> = mutableMapOf(),
    var levelDiamonds: MutableMap<Int, Int> = mutableMapOf(),

    var noAds: Boolean = false,

    var musicOn: Boolean = true,
    var soundOn: Boolean = true,
    var hapticsOn: Boolean = true,
    /** Language code or "system". */
    var language: String = "system",

    // ── Ball skins ──
    /** The skin currently drawn on the balls. */
    var equippedSkin: String = "default",
    /** Owned cosmetic skins. The default skin is always implicitly owned. */
    var ownedSkins: MutableList<String> = mutableListOf("default")
) {
    /** True once the level has reached [Worlds.MAX_LEVEL]. */
    val isEndless: Boolean get() = level >= Worlds.MAX_LEVEL

    /** The equipped ball skin. */
    val skin: BallSkin get() = Skins.by(equippedSkin)

    /** Shorthand for the equipped skin's passive. */
    val skinAbility: SkinAbility get() = skin.ability

    /** Owning a skin means you can equip it any time. The default is always owned. */
    fun ownsSkin(id: String): Boolean = id == "default" || id in ownedSkins

    // MARK: - Card queries
    fun cardLevel(id: String): Int {
        // A maxLevel of zero or less means no cap, and the stored level is returned as is.
        val lv = cardLevels[id] ?: 0
        val cap = Cards.by(id).maxLevel
        return if (cap > 0) minOf(lv, cap) else lv
    }

    fun cardCopiesOwned(id: String): Int = cardCopies[id] ?: 0

    /** Copies needed to level up from the current level — scales with level. */
    fun cardCopiesForNext(id: String): Int {
        val lv = cardLevel(id)
        // Level 0 needs 1 copy, level 1 needs 4, level 3 needs 16.
        return (lv + 1) * (lv + 1)
    }

    fun cardMaxed(id: String): Boolean {
        val cap = Cards.by(id).maxLevel
        return cap > 0 && cardLevel(id) >= cap
    }

    /** Level-up fee in diamonds — grows with level and with the card's rarity. */
    fun cardUpgradeCost(id: String): Int {
        val lv = cardLevel(id)
        // A card at level 0 costs no diamonds to level, only copies.
        if (lv <= 0) return 0
        val perLevelFee = when (Cards.by(id).rarity) {
            Rarity.BASE -> 15
            Rarity.RARE -> 30
            Rarity.EPIC -> 60
            Rarity.LEGENDARY -> 120
            Rarity.MYTHIC -> 250
        }
        // A RARE card at level 2 costs 30 * 3 = 90 diamonds.
        return perLevelFee * (lv + 1) // next level
    }

    /**
     * Can this card be levelled up right now? It needs:
     *  1. not already at its level cap,
     *  2. enough COPIES pooled (`cardCopiesForNext`), AND
     *  3. the diamond fee (`cardUpgradeCost`).
     */
    fun canUpgradeCard(id: String): Boolean {
        if (cardMaxed(id)) return false
        return cardCopiesOwned(id) >= cardCopiesForNext(id) && diamonds >= cardUpgradeCost(id)
    }

    /** Levels up a card: spends the copies AND the diamond fee. */
    fun upgradeCard(id: String): Boolean {
        if (!canUpgradeCard(id)) return false
        // Both costs are read from the current level, so the copies and diamonds are spent before
        // the level rises. Incrementing first would charge the next level's price.
        cardCopies[id] = (cardCopies[id] ?: 0) - cardCopiesForNext(id)
        diamonds -= cardUpgradeCost(id)
        cardLevels[id] = (cardLevels[id] ?: 0) + 1
        return true
    }

    fun upLevel(id: String): Int = initUpLevels[id] ?: 0

    // MARK: - Derived combat / economy stats (computed from levels)

    /** Chest quality from its initial upgrade level. */
    val chestQuality: Int get() = upLevel("chestQuality")

    val world: World get() = Worlds.forLevel(level)

    /** Damage per ball hit. */
    val damagePerHit: BigNumber
        get() = BigNumber.pow(1.04, upLevel("baseDamage"))
            .times(BigNumber.pow(1.50, cardLevel("power")))
            .times(skinAbility.damageMult)

    /**
     * Velocity stops adding after 10 levels (0.6).
     */
    val ballSpeedMult: Double
        get() = 1.0 + min(cardLevel("velocity") * 0.06, 0.6) + upLevel("ballSpeed") * 0.05 + skinAbility.speedAdd

    /**
     * Twin adds at most 2 balls, whatever its level.
     */
    val ballCount: Int get() = 1 + min(cardLevel("twin"), 2) + skinAbility.extraBalls
    val doubleDamageChance: Double get() = min(0.95, cardLevel("split") * 0.05 + skinAbility.critAdd)
    val berserkMax: Double get() = min(1.5, cardLevel("berserk") * 0.15)
    val freezeChance: Double get() = min(0.85, cardLevel("freeze") * 0.06 + skinAbility.freezeAdd)
    /** Diamonds each active ring pays out every level. */
    val diamondsPerRing: Int get() = 1 + skinAbility.diamondPerRing
    val ramBonus: Double get() = min(4.0, cardLevel("ram") * 0.4)
    val chestFortune: Int get() = cardLevel("fortune")
    val phoenixCharges: Int get() = cardLevel("phoenix")
    val hasPhoenix: Boolean get() = phoenixCharges > 0
    /**
     * Zero means the annihilator is off.
     */
    val annihilatorInterval: Int get() = if (cardLevel("annihilator") > 0) 8 else 0
    /**
     * Level 1 gives a 4x multiplier.
     */
    val annihilatorMult: Double get() = (cardLevel("annihilator") + 3).toDouble()

    // Economy
    val coinMult: Double get() = 1.0 + cardLevel("greed") * 0.08 + upLevel("coinBonus") * 0.10 + skinAbility.coinAdd
    val extraKeyChance: Double get() = cardLevel("keyMagnet") * 0.10 + upLevel("keyLuck") * 0.05 + skinAbility.extraKeyAdd
    val diamondMult: Double get() = 1.0 + cardLevel("treasury") * 0.08 + upLevel("diamondYield") * 0.10
    /**
     * Never drops below half HP, however many cuts stack.
     */
    val ringHPMult: Double get() = max(0.5, 1.0 - cardLevel("ringlord") * 0.05 - skinAbility.ringHPCut)

    val shrinkSpeedMult: Double get() = max(0.5, 1.0 - cardLevel("slowmo") * 0.08 - skinAbility.shrinkSlow)
    /** Grace value for a phoenix revive. */
    val phoenixGrace: Double get() = 0.60
    /** Grace multiplier applied to the shrink duration (always 1). */
    val graceMult: Double get() = 1.0

    /**
     * Level 3 gives 14 rings and level 12 gives 16.
     */
    fun ringsPerLevel(l: Int): Int = when (l) { 1 -> 6; 2 -> 9; else -> (l / 6) + 14 }
    /** Cumulative HP grows each index (x1.17) up to 25, then a slower x1.07 for the endless climb. */
    fun endlessRingHP(idx: Int): BigNumber {
        // At index 30 the result is 1.17^25 * 1.07^5. The faster growth stops at 25.
        val g = BigNumber.pow(1.17, min(idx, 25))
        val s = BigNumber.pow(1.07, max(0, idx - 25))
        return BigNumber(18.0).times(g).times(s).times(ringHPMult)
    }
    fun ringHP(l: Int): BigNumber {
        // World index 0 gives 1.0 and index 2 gives 1.3.
        val band = 1.0 + Worlds.forLevel(l).index * 0.15
        return BigNumber(HP_BASE).times(BigNumber.pow(HP_GROWTH, l - 1)).times(band).times(ringHPMult)
    }

    // MARK: - Per-ring HP (used by the play loop)

    /**
     * Per-ring HP for level [l], scaled by the ring's position ([idx] of [count]):
     * higher indices get exponentially more HP, up to the level's cap factor.
     */
    fun ringHP(l: Int, idx: Int, count: Int): BigNumber {
        val band = 1.0 + Worlds.forLevel(l).index * 0.15
        val base = BigNumber(10.0).times(BigNumber.pow(HP_GROWTH, l - 1))
        val cap = when (l) { 1 -> 6.0; 2 -> 45.0; else -> 160.0 }
        // Reach runs from 0 for the first ring to 1 for the last, shaped by the exponent 1.7. With
        // a single ring it is 1, so that ring gets the full cap factor.
        val reach = Math.pow(if (count <= 1) 1.0 else idx.toDouble() / (count - 1), 1.7) // grows with idx
        val rampCap = when (l) { 1 -> 0.35; 2 -> 0.80; else -> 1.35 }
        // From level 3 on, the first ring scales base by 1.35 and the last by 160 * 1.35 = 216,
        // before band and ringHPMult.
        return base.times(band * ringHPMult * Math.pow(cap, reach) * rampCap)
    }

    /** Shrink duration — more generous early on. */
    fun shrinkDuration(l: Int): Double {
        // The 1.8 floor is reached at level 420.
        val base = max(1.8, 6.0 - l * 0.01)
        // Level 1 lasts (5.99 + 2.5) / shrinkSpeedMult, about 8.49 seconds at multiplier 1.
        val early = when (l) { 1 -> 2.5; 2 -> 1.2; else -> 0.0 }
        return (base + early) / shrinkSpeedMult * graceMult
    }

    /** Gap fraction for a ring. Grows with the level, is hard-capped at 55%, and narrows
     *  a touch with each higher ring index. */
    fun gapChance(l: Int, ringIndex: Int = 0): Double {
        val base = 0.18 + l * 0.0003 + Worlds.forLevel(l).index * 0.015
        // Bonus for the first levels of each 25-level cycle. Level 1 adds 0.18, level 5 adds 0.09,
        // and the ninth level of a cycle onward adds 0.
        val wave = max(0.0, (1.0 - ((l - 1) % Worlds.PER_WORLD) / 8.0) * 0.18)
        // Each ring index trims 5%, floored at 0.45 from index 11 up.
        val byRing = max(0.45, 1.0 - ringIndex * 0.05)
        return min(0.55, (base + wave) * byRing)
    }

    /** Diamonds a ring gives at level [l]. */
    fun diamondsForRing(l: Int): Int {
        // Never pays less than 1 diamond, even when rounding would give 0.
        return max(1, (1.0 * Math.pow(1.03, (l - 1) * 0.65) * diamondMult).roundToInt())
    }

    // MARK: - Bookkeeping
    fun completeLevel() {
        // Once level equals MAX_LEVEL it stays there, and isEndless is true.
        level = min(Worlds.MAX_LEVEL, level + 1) // capped at MAX_LEVEL, where endless begins
        maxLevelReached = max(maxLevelReached, level)
    }

    /**
     * The price is that of the current upgrade level, and a maxed upgrade can never be bought.
     */
    fun canAfford(up: InitialUpgrade): Boolean = upLevel(up.id) < up.maxLevel && diamonds >= up.cost(upLevel(up.id))
    fun buy(up: InitialUpgrade): Boolean {
        if (!canAfford(up)) return false
        diamonds -= up.cost(upLevel(up.id))
        initUpLevels[up.id] = (initUpLevels[up.id] ?: 0) + 1 // level (up to maxLevel), not one-time
        return true
    }

    /** Opens a card chest (currency-free — no key). */
    fun grantChest(tier: ChestTier): ChestReward {
        // Fortune is added into the quality argument and is also passed on its own.
        val reward = Chests.open(tier, chestQuality + chestFortune, chestFortune)
        diamonds += reward.diamonds
        for (id in reward.cardIDs) cardCopies[id] = (cardCopies[id] ?: 0) + 1
        return reward
    }

    // MARK: - Chest opening
    /** Whether there are enough keys to open this tier. */
    fun canOpen(tier: ChestTier): Boolean = keys >= tier.keyCost
    fun openChest(tier: ChestTier): ChestReward? {
        // Returns null without touching keys when there are too few. Otherwise keys are spent
        // before the reward is rolled.
        if (!canOpen(tier)) return null
        keys -= tier.keyCost
        val reward = Chests.open(tier, chestQuality + chestFortune, chestFortune)
        diamonds += reward.diamonds
        for (id in reward.cardIDs) cardCopies[id] = (cardCopies[id] ?: 0) + 1
        return reward
    }

    companion object {
        private const val HP_BASE = 24.0
        private const val HP_GROWTH = 1.03
    }
}
