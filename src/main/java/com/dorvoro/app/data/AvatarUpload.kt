package com.dorvoro.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ApiError
import com.dorvoro.app.util.AvatarCrop
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * The whole photo path after the gesture: bytes to a square PNG, the PNG to
 * the server, and the server's answer (or the fact that it didn't answer)
 * to something the screen can show.
 */
object AvatarUpload {

    /** Every avatar is stored as a [SQUARE_PX]×[SQUARE_PX] PNG. */
    const val SQUARE_PX = 512

    /** The longest edge a decoded picture is sampled down to, at most. */
    private const val DECODE_MAX_PX = 2048

    /**
     * Opens the picked uri as a [Bitmap], sampled down by [sampleSize] so the
     * longer edge stays within [DECODE_MAX_PX]. Returns null if it can't be decoded.
     *
     * IO-bounded: ImageDecoder is blocking and must not run on Main.
     */
    suspend fun decode(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        // Any decode failure, such as an unreadable uri or an unsupported format, becomes null
        // instead of an exception.
        runCatching {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                // SOFTWARE allocator: the crop is drawn onto a software Canvas
                // right after, and hardware bitmaps can't be drawn there.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setTargetSampleSize(
                    sampleSize(info.size.width, info.size.height),
                )
            }
        }.getOrNull()
    }

    /**
     * The smallest power-of-two downsample that brings the longer edge down
     * to [DECODE_MAX_PX] or less.
     */
    fun sampleSize(width: Int, height: Int): Int {
        val longest = maxOf(width, height)
        var factor = 1
        // Integer division, so an edge of 4100 gives 4100/2 = 2050, still over 2048, and the
        // factor ends at 4. A zero or negative edge leaves it at 1.
        while (longest / factor > DECODE_MAX_PX) factor *= 2
        return factor
    }

    /** Draws the cropped [square] of [picture] into a [SQUARE_PX] PNG and returns its bytes. */
    fun render(picture: Bitmap, square: AvatarCrop.Square): ByteArray {
        val out = Bitmap.createBitmap(SQUARE_PX, SQUARE_PX, Bitmap.Config.ARGB_8888)
        // The source rect is in the decoded picture's pixels, after sampling, so the square must
        // be given in those units and lie inside the picture. It is stretched or shrunk to fill
        // all 512×512.
        Canvas(out).drawBitmap(
            picture,
            Rect(square.x, square.y, square.x + square.size, square.y + square.size),
            Rect(0, 0, SQUARE_PX, SQUARE_PX),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        return ByteArrayOutputStream().use { sink ->
            out.compress(Bitmap.CompressFormat.PNG, 100, sink)
            // The pixels are already encoded into sink, so the bitmap's memory is freed now rather
            // than when it is collected.
            out.recycle()
            sink.toByteArray()
        }
    }

    /** What the screen does with the answer. */
    sealed interface Outcome {
        data class Saved(val avatarUrl: String?) : Outcome
        data object SignedOut : Outcome
        data class Refused(val message: String?) : Outcome
        data object Offline : Outcome
    }

    suspend fun save(context: Context, png: ByteArray): Outcome = call {
        val file = MultipartBody.Part.createFormData(
            "file", "avatar.png",
            png.toRequestBody("image/png".toMediaType()),
        )
        ApiClient.get(context).setAvatar(file).avatarUrl
    }

    suspend fun remove(context: Context): Outcome = call {
        ApiClient.get(context).deleteAvatar().avatarUrl
    }

    private suspend fun call(block: suspend () -> String?): Outcome = try {
        // A null url is still Saved; remove uses the same path.
        Outcome.Saved(block())
    } catch (e: IOException) {
        // A network failure, not a refusal from the server.
        Outcome.Offline
    } catch (e: HttpException) {
        outcomeOf(
            status = e.code(),
            body = runCatching { e.response()?.errorBody()?.string() }.getOrNull(),
        )
    }

    /**
     * 401 means the session is gone; any other status is a refusal carrying
     * the server's message, if it sent one.
     */
    fun outcomeOf(status: Int, body: String?): Outcome =
        if (status == 401) Outcome.SignedOut else Outcome.Refused(ApiError.parse(body)?.message)
}
