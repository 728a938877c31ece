// Stands in for the Dorvoro server's app-update service: the latest published Android release and
// its APK bytes.
package com.dorvoro.stub

import com.dorvoro.app.update.AppRelease

fun Server.updateRoutes() {
    get("/api/app/android/latest") {
        user
        val release = store.latestRelease() ?: throw ApiException(404, "no_release", "No release is published")
        ok(
            AppRelease(
                versionCode = release.versionCode,
                versionName = release.versionName,
                changelog = release.changelog,
                sha256 = release.sha256,
                size = release.size,
                downloadUrl = "${server.url}/api/app/android/apk/${release.versionCode}",
            ),
        )
    }

    get("/api/app/android/apk/{versionCode}") {
        val release = param("versionCode").toLongOrNull()?.let { store.releases[it] }
            ?: throw ApiException(404, "not_found", "No such release")
        Reply.bytes(release.apk, "application/vnd.android.package-archive")
    }
}
