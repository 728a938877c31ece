/*
 * Tells which section a BrowseItem.Header heads; the header pairs it with that section's count.
 */
package com.dorvoro.app.ui

enum class BrowseSection { ROUTES, ACTIVITIES }
