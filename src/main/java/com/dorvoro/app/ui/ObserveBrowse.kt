/*
 * Starts three coroutines in the given scope that mirror the view model's browse result, folders
 * and walk filters into the map fragment. Folder or filter updates rebuild the browse chips only
 * when the value differs from the fragment's cached copy.
 */
package com.dorvoro.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ObserveBrowse(private val fragment: MapFragment) {

    fun invoke(scope: CoroutineScope) {
        scope.launch {
            fragment.viewModel.browseResult.collect { result ->
                fragment.renderBrowse(result)
            }
        }
        scope.launch {
            fragment.viewModel.browseFolders.collect { folders ->
                if (folders != fragment.knownFolders) {
                    fragment.knownFolders = folders
                    fragment.buildBrowseChips()
                }
            }
        }
        scope.launch {
            fragment.viewModel.browseWalkFilters.collect { states ->
                if (states != fragment.knownWalkFilters) {
                    fragment.knownWalkFilters = states
                    // If the selected walk status is not among the new states, copy resets only
                    // the walk field to null and keeps the other filters.
                    val current = fragment.viewModel.browseFilters.value
                    // Drop the walk filter if its status is no longer offered.
                    if (current.walk != null && current.walk !in states) {
                        fragment.viewModel.browseFilters.value = current.copy(walk = null)
                    }
                    fragment.buildBrowseChips()
                }
            }
        }
    }
}
