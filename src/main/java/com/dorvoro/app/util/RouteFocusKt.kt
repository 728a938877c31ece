@file:JvmName("RouteFocusKt")

package com.dorvoro.app.util

/**
 * True when [selectedId] is one of [members] under [idOf]; false when
 * [selectedId] is null.
 */
fun <T> selectedAmong(
    selectedId: Long?,
    members: List<T>,
    idOf: (T) -> Long,
): Boolean = selectedId != null && members.any { idOf(it) == selectedId }
