package com.meldalia.artist.screens

import androidx.compose.foundation.layout.ColumnScope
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

    // Receiver lambdas are kept as plain values: a cast of a ComposableLambda to a function type of
    // another arity fails at run time.
    internal val lambda_3: @Composable ColumnScope.() -> Unit = ComposableSingletonsGenresScreen3

    /**
     * The cast only changes the static type, so the receiver must match the scope the caller
     * supplies.
     */
    internal val lambda_4: @Composable LazyItemScope.() -> Unit = ComposableSingletonsGenresScreen4
}
