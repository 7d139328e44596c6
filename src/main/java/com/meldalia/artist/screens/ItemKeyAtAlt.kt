/*
 * Adapts a key function on PlanData into a lookup by list index, mirroring ItemKeyAt.
 */
package com.meldalia.artist.screens

import com.meldalia.artist.api.models.PlanData

internal class ItemKeyAtAlt(
    private val key: (PlanData) -> Any,
    private val items: List<PlanData>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
