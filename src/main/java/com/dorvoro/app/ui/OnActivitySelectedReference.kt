package com.dorvoro.app.ui

/**
 * Function reference to [MapFragment.onActivitySelected], used by the activities overlay.
 */
internal class OnActivitySelectedReference(private val fragment: MapFragment) :
    Function1<com.dorvoro.app.database.CachedActivity?, Unit> {
    /**
     * A null p1 is forwarded as is; nothing is filtered here.
     */
    override fun invoke(p1: com.dorvoro.app.database.CachedActivity?) {
        fragment.onActivitySelected(p1)
    }
}
