package com.lanleria.roundead.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lanleria.roundead.AppState
import kotlinx.coroutines.delay

/** Logo in the current world's accent for a short moment, then the menu. */
@Composable
fun SplashScreen(app: AppState) {
    val accent = hex(app.world.accent)
    // Keyed on Unit: the wait starts once, and a recomposition does not restart it.
    LaunchedEffect(Unit) {
        delay(1200)
        app.splashDone = true
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        NeonBackground(worldMapColor(app.world), accent)
        LogoView(accent)
    }
}
