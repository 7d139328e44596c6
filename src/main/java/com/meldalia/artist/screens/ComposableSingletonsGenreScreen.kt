package com.meldalia.artist.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/** Composable singletons for GenreScreen. */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsGenreScreen {
    // Each content lambda is wrapped once in a ComposableLambda under a fixed group key
    internal val lambda_1: @Composable () -> Unit =
        composableLambdaInstance(-1806293926, false, ComposableSingletonsGenresScreen1) as @Composable () -> Unit

    /**
     * Passing false leaves the lambda untracked, which holds only while the wrapped content
     * captures no state that can change.
     */
    internal val lambda_2: @Composable () -> Unit =
        composableLambdaInstance(24373097, false, ComposableSingletonsGenresScreen2) as @Composable () -> Unit

    internal val lambda_3: @Composable RowScope.() -> Unit =
        composableLambdaInstance(478626969, false, ComposableSingletonsGenresScreen3) as @Composable RowScope.() -> Unit

    /**
     * The cast only changes the static type, so the receiver must match the scope the caller
     * supplies.
     */
    internal val lambda_4: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(-1917311257, false, ComposableSingletonsGenresScreen4) as @Composable LazyItemScope.() -> Unit
}
