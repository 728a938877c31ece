package com.dorvoro.app.ui

import android.app.Application
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.data.RouteRepository

/**
 * Throws ClassCastException unless the Application is a DorvoroApplication.
 */
internal fun Application.repository(): RouteRepository =
    (this as DorvoroApplication).routeRepository
