package com.lanleria.roundead.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import com.lanleria.roundead.AppState
import com.lanleria.roundead.Route

// ===== корень приложения — навигация MENU <-> GAME + оверлеи ========
@Composable
fun AppRoot(app: AppState) {
    // Keep this read ahead of the early returns, so the consent and splash screens also redraw
    // when it changes.
    app.rev // подписка на перерисовку

    // Consent comes first. Until it is given, neither the splash, the back handler nor any overlay
    // is composed.
    if (!app.consentGiven) {
        ConsentScreen(app)
        return
    }

    // Заставка, пока splashDone не выставлен.
    if (!app.splashDone) {
        SplashScreen(app)
        return
    }

    // ===== Android back: закрывает верхний модал/cover.
    // Порядок = визуальный z-order оверлеев (самый "поверх" первым). enabled, только когда
    // реально есть что закрыть, -> на чистом меню back работает обычно.
    val hasOverlay = app.showChestInfo || app.showFeedback || app.showProfile ||
        app.showLeaderboard || app.showSettings || app.showShop || app.showCards ||
        app.showUpgrades || app.showStreak || app.route == Route.GAME
    // Only one flag is cleared per press, so each back press closes one layer.
    BackHandler(enabled = hasOverlay) {
        when {
            app.showStreak -> app.showStreak = false
            app.showFeedback -> app.showFeedback = false
            app.showChestInfo -> app.showChestInfo = false
            app.showLeaderboard -> app.showLeaderboard = false
            app.showProfile -> app.showProfile = false
            app.showSettings -> app.showSettings = false
            app.showShop -> app.showShop = false
            app.showCards -> app.showCards = false
            app.showUpgrades -> app.showUpgrades = false
            else -> {} // route == GAME без оверлеев: back поглощается, ничего не делаем
        }
    }

    when (app.route) {
        Route.MENU -> MenuScreen(app)
        Route.GAME -> GameScreen(app)
    }

    // Модальные экраны меню (поверх).
    if (app.showUpgrades) UpgradesScreen(app) { app.showUpgrades = false }
    if (app.showCards) CardsScreen(app) { app.showCards = false }
    if (app.showShop) ShopScreen(app) { app.showShop = false }
    // showReset is true only when settings were opened over the menu, not over a game.
    if (app.showSettings) SettingsScreen(app, showReset = app.route == Route.MENU) { app.showSettings = false }
    if (app.showProfile) ProfileScreen(app) { app.showProfile = false }
    if (app.showLeaderboard) LeaderboardScreen(app) { app.showLeaderboard = false }
    if (app.showChestInfo) ChestInfoScreen(app) { app.showChestInfo = false }
    if (app.showFeedback) FeedbackScreen(app) { app.showFeedback = false }
    // No close callback is passed here. In this function, only back clears showStreak.
    if (app.showStreak) StreakOverlay(app)
    // Диалог «Оцени игру».
    if (app.showRateUs) RateUsDialog(app)

    // "Продолжить?" (continueOffer) и fullscreen-реклама (ads.presenting).
    if (app.continueOffer && !app.ads.isPresenting) ContinueOverlay(app)
    // Drawn last, so the ad sits above every modal. ContinueOverlay is held back while it
    // presents.
    if (app.ads.isPresenting) RewardedAdOverlay(app)
}
