package com.dorvoro.app.data

import android.content.Context
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.StatsReportDto
import com.dorvoro.app.api.DorvoroApi
import java.io.File
import java.io.IOException
import java.time.ZoneId
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * Loads stats reports and persists each successful response.
 *
 * Requests carry the caller's time zone. When the network fails we fall back
 * to the last report for that account, period and offset.
 */
object StatsRepository {
    private val json =
        Json {
            // Lets a cached file holding fields the DTO no longer declares still decode instead of
            // falling through as unreadable.
            ignoreUnknownKeys = true
        }

    /** Fetch a period, remembering the result. */
    suspend fun load(
        context: Context,
        period: StatsPeriod,
        offset: Int,
        api: DorvoroApi = ApiClient.get(context),
        zone: ZoneId = ZoneId.systemDefault(),
    ): StatsResult {
        val cache = cacheFile(context, period, offset)
        return try {
            fetch(api, period, offset, zone).also { result ->
                if (result is StatsResult.Report) store(cache, result.report)
            }
        } catch (_: IOException) {
            // Only IO and HTTP errors fall back to the cache; any other exception reaches the
            // caller.
            cached(cache) ?: StatsResult.Unavailable
        } catch (_: HttpException) {
            cached(cache) ?: StatsResult.Unavailable
        }
    }

    /** The unguarded network call, for callers handling their own errors. */
    suspend fun fetch(
        api: DorvoroApi,
        period: StatsPeriod,
        offset: Int,
        zone: ZoneId,
    ): StatsResult =
        StatsResult.Report(
            api.statsReport(period.wire, offset, zone.id),
        )

    /** Removes the cached reports of the current account. */
    fun clear(context: Context) {
        accountDir(context).deleteRecursively()
    }

    private fun store(
        file: File,
        report: StatsReportDto,
    ) {
        // A failed write is swallowed so the fresh report is still returned.
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(json.encodeToString(StatsReportDto.serializer(), report))
        }
    }

    private fun cached(file: File): StatsResult.Report? =
        runCatching {
            // The file's modification time marks this as an offline fallback; a missing or
            // unparsable file yields null.
            StatsResult.Report(
                json.decodeFromString(StatsReportDto.serializer(), file.readText()),
                fetchedAt = file.lastModified(),
            )
        }.getOrNull()

    private fun accountDir(context: Context): File {
        // Characters outside [A-Za-z0-9._-] become '_', e.g. "a/b:c" becomes "a_b_c".
        val account =
            ServerConfig
                .databaseFile(context)
                .replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(context.applicationContext.filesDir, "stats/$account")
    }

    /**
     * Negative offsets keep their sign, e.g. WEEK with offset -1 gives "week--1.json".
     */
    private fun cacheFile(
        context: Context,
        period: StatsPeriod,
        offset: Int,
    ): File = File(accountDir(context), "${period.wire}-$offset.json")
}
