/*
 * Two-valued scope held in BrowseFilters, where the default is IN_VIEW, and carried into
 * BrowseResult.
 */
package com.dorvoro.app.ui

enum class BrowseScope { IN_VIEW, ALL }
