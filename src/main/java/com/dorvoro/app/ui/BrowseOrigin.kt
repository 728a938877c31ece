/*
 * Origin setting held in BrowseFilters and BrowseResult, where both default to MAP_CENTRE.
 */
package com.dorvoro.app.ui

enum class BrowseOrigin { MAP_CENTRE, ME }
