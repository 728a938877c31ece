package com.dorvoro.app.ui

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.RelatedDto

/** Fetches the items related to one photo from the API; failures are thrown. */
internal suspend fun PhotoViewer.fetchOnlineRelated(photo: PhotoViewer.Photo): RelatedDto =
    ApiClient.get(requireContext()).related("photos", photo.id)
