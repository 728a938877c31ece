package com.dorvoro.app.api

/// The kinds of content; `wire` is the name the backend uses for each.
enum class ContentKind(val wire: String) {
    /**
     * Backend names live in `wire`, so renaming a constant leaves the wire format unchanged.
     */
    ACTIVITY("activity"),
    ROUTE("route"),
    PHOTO("photo"),
    POI("poi"),
}
