package com.dorvoro.app.ui

/**
 * The follow-mode state machine, kept separate so its rules are
 * unit-testable:
 *
 *  - **first fix**: the first fix starts following, unless the camera was
 *    already claimed (e.g. by Show-on-map).
 *  - **Show-on-map**: claims the camera and stops following, so a later
 *    first fix doesn't pull the camera away.
 *  - **panning = escape**: [onUserPan] stops following, so the camera stops
 *    chasing the fix instead of fighting the user.
 *  - **toggle**: toggling following on drops any claim.
 *
 * Pure — no Android dependencies.
 */
class FollowState {
    var following = false
        private set
    private var claimed = false

    /**
     * Handle the first fix: returns true when following starts (the camera
     * should move to it), false when the camera was already claimed.
     */
    fun onFirstFix(): Boolean {
        // The claim stays set until a toggle turns following on.
        if (claimed) return false
        following = true
        return true
    }

    /** Show-on-map: claim the camera and stop following. */
    fun onShowOnMap() {
        claimed = true
        following = false
    }

    /** The user panned the map themselves: stop chasing the fix. */
    fun onUserPan() {
        // No claim is set here, so a first fix after a pan still starts following.
        following = false
    }

    /** FAB / re-center press. Returns the new following state (updates the FAB). */
    fun onToggle(): Boolean {
        following = !following
        // Toggling off leaves any claim in place.
        if (following) claimed = false
        return following
    }

    /** Whether fixes should move the camera right now. */
    fun movesCameraOnFix(): Boolean = following
}
