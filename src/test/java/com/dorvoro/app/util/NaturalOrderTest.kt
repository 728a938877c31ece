package com.dorvoro.app.util

import org.junit.Assert.assertEquals
import org.junit.Test

/** Folder and title order of the routes list and map search (T12, M7). */
class NaturalOrderTest {

    @Test
    fun numbersByValueAndLettersWithoutCase() {
        val names = listOf("stage 10", "Stage 2", "alps", "Stage 02b", "Bergen", "stage 9")
        assertEquals(
            listOf("alps", "Bergen", "Stage 2", "Stage 02b", "stage 9", "stage 10"),
            names.sortedWith(NaturalOrder),
        )
    }
}
