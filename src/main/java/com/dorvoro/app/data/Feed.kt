package com.dorvoro.app.data

import com.dorvoro.app.api.FeedEntryDto

/** A feed entry's key: its kind and id. */
val FeedEntryDto.key: String get() = "$kind:$id"
