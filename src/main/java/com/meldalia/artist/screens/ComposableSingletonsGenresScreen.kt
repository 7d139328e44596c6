package com.meldalia.artist.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/** Composable singletons for GenresScreen. */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsGenresScreen {
    // Each content lambda is wrapped once in a ComposableLambda under a fixed group key
    internal val titleRow: @Composable () -> Unit =
        composableLambdaInstance(-1806293926, false, GenresTitleRow) as @Composable () -> Unit

    /**
     * Passing false leaves the lambda untracked, which holds only while the wrapped content
     * captures no state that can change.
     */
    internal val backIcon: @Composable () -> Unit =
        composableLambdaInstance(24373097, false, GenresBackIcon) as @Composable () -> Unit

    // Receiver lambdas are kept as plain values: a cast of a ComposableLambda to a function type of
    // another arity fails at run time.
    internal val headerText: @Composable ColumnScope.() -> Unit = GenresHeaderText

    /**
     * The cast only changes the static type, so the receiver must match the scope the caller
     * supplies.
     */
    internal val headerCard: @Composable LazyItemScope.() -> Unit = GenresHeaderCard
}
