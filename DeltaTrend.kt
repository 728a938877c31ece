package com.dorvoro.app.ui

/** Which way a period-over-period change went. */
enum class DeltaTrend { UP, DOWN, FLAT }
