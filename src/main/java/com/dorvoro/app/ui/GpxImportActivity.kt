/*
 * Receives a GPX file shared or opened from another app, reads it off the main thread with a size
 * cap, parses it, and previews the track as a dashed line coloured by the chosen route type. Save
 * uploads the raw bytes with title, type and visibility as a multipart request, then stores the
 * new route id in preferences and brings MainActivity forward. fileBytes is set only after a
 * successful parse, so it decides whether Save does anything. Any load failure hides the form and
 * leaves its message in the info text.
 */
package com.dorvoro.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.dorvoro.app.MainActivity
import com.dorvoro.app.R
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ContentKind
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.databinding.ActivityGpxImportBinding
import com.dorvoro.app.overlay.RouteLine
import com.dorvoro.app.util.GpxParser
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.app.util.TypeColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polyline
import retrofit2.HttpException
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale

/**
 * "Import GPX" — target for shared or opened GPX files. Parses the file locally,
 * shows a map preview + summary, and saves it as a server-side route in one tap.
 */
class GpxImportActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGpxImportBinding
    /**
     * Null until loadFile has both read and parsed the file; save() returns early while it is
     * null, so a failed or unfinished load never uploads.
     */
    private var fileBytes: ByteArray? = null
    /**
     * Assigned in onCreate by UploadAudience.setup and called at save time to read the current
     * choice; a null result is passed to uploadRoute as a null visibility part.
     */
    private lateinit var chosenVisibility: () -> Visibility?
    private var preview: GpxParser.Preview? = null
    /**
     * Kept so recolourPreview can restyle the existing line; stays null until showPreview runs,
     * and recolourPreview then does nothing.
     */
    private var previewLine: Polyline? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGpxImportBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.mapPreview.setTileSource(TileSourceFactory.MAPNIK)
        binding.mapPreview.setMultiTouchControls(true)
        binding.buttonCancel.setOnClickListener { finish() }
        binding.buttonSave.setOnClickListener { save() }

        // Runs before loadFile so the type field already holds the first label when showPreview
        // calls chosenType.
        setupTypeChoice()
        chosenVisibility = UploadAudience.setup(binding.spinnerRouteVisibility, ContentKind.ROUTE)

        val uri = incomingUri()
        // With no file the form is hidden and fileBytes stays null, so only Cancel remains useful.
        if (uri == null) {
            showError(getString(R.string.import_no_file))
            return
        }
        loadFile(uri)
    }

    /**
     * ACTION_SEND carries the file in EXTRA_STREAM, ACTION_VIEW in the intent data; every other
     * action yields null.
     */
    private fun incomingUri(): Uri? = when (intent?.action) {
        Intent.ACTION_SEND -> getIntent().getParcelableExtra(Intent.EXTRA_STREAM)
        Intent.ACTION_VIEW -> getIntent().data
        else -> null
    }

    /** Read + parse the shared file; every failure mode leads to a readable message. */
    private fun loadFile(uri: Uri) {
        lifecycleScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) {
                    // A null stream from openInputStream is reported with the same no-file message
                    // as a missing URI.
                    contentResolver.openInputStream(uri)?.use { stream ->
                        readCapped(stream).also {
                            // readCapped stops only after passing MAX_BYTES, so a result longer
                            // than MAX_BYTES is the sign that the file was too big; a file of
                            // exactly MAX_BYTES is accepted.
                            if (it.size > MAX_BYTES)
                                throw GpxParser.NotGpxException(getString(R.string.import_too_large))
                        }
                    } ?: throw GpxParser.NotGpxException(getString(R.string.import_no_file))
                }
                // Parsing runs on the Default dispatcher; a NotGpxException it throws reaches the
                // catch below and its message is shown.
                val parsed = withContext(Dispatchers.Default) { GpxParser.parse(bytes) }
                // Assigned only after parsing succeeds, so a bad file leaves both fields null.
                fileBytes = bytes
                preview = parsed
                showPreview(parsed)
            } catch (e: GpxParser.NotGpxException) {
                showError(e.message ?: getString(R.string.import_not_gpx))
            } catch (_: Exception) {
                // Any other failure, such as a read error or a denied URI, gets the generic
                // read-failed text.
                showError(getString(R.string.import_read_failed))
            }
        }
    }

    /** Reads the stream, stopping once more than MAX_BYTES have been read. */
    private fun readCapped(stream: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(DEFAULT_BUFFER_SIZE)
        // The size is checked before each read, so the result can exceed MAX_BYTES by up to one
        // buffer: at exactly 20971520 bytes one more read of up to 8192 runs, and loadFile then
        // rejects the file.
        while (out.size() <= MAX_BYTES) {
            val n = stream.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    private fun setupTypeChoice() {
        val labels = resources.getStringArray(R.array.route_type_labels)
        // Passing false stops the dropdown from filtering to the label just set.
        binding.spinnerRouteType.setText(labels.first(), false)
        binding.spinnerRouteType.setOnItemClickListener { _, _, _, _ -> recolourPreview() }
    }

    private fun chosenType(): String {
        val labels = resources.getStringArray(R.array.route_type_labels)
        val values = resources.getStringArray(R.array.route_type_values)
        // The shown label is matched to the parallel values array by index, so the label at index
        // 2 returns values[2]; text not among the labels gives -1, which is raised to 0 and
        // returns the first value.
        val idx = labels.indexOf(binding.spinnerRouteType.text.toString()).coerceAtLeast(0)
        return values[idx]
    }

    private fun recolourPreview() {
        val line = previewLine ?: return
        line.outlinePaint.color = ContextCompat.getColor(this, TypeColors.of(chosenType()))
        binding.mapPreview.invalidate()
    }

    private fun showPreview(parsed: GpxParser.Preview) {
        binding.editRouteTitle.setText(parsed.name.orEmpty())
        binding.textRouteInfo.text = getString(
            R.string.import_route_info,
            String.format(Locale.getDefault(), "%.1f", parsed.distanceKm),
            parsed.points.size,
        )

        val geoPoints = parsed.points.map { GeoPoint(it.lat, it.lng) }
        val line = RouteLine.dashed(binding.mapPreview, geoPoints, TypeColors.routeDash(13.0))
        // The type colour replaces the colour from RouteLine.dashed, using the same lookup as
        // recolourPreview.
        line.outlinePaint.color = ContextCompat.getColor(this, TypeColors.of(chosenType()))
        line.outlinePaint.strokeWidth = 7f
        previewLine = line
        binding.mapPreview.overlays.add(line)
        // Posting delays the zoom until the map has been laid out; increaseByScale(1.25f) enlarges
        // the box so the track keeps a margin.
        binding.mapPreview.post {
            binding.mapPreview.zoomToBoundingBox(
                BoundingBox.fromGeoPoints(geoPoints).increaseByScale(1.25f),
                false,
            )
        }
    }

    private fun save() {
        val bytes = fileBytes ?: return
        // Checked at tap time, so the file still loads and previews without a server configured.
        if (!ServerConfig.isConfigured(this)) {
            Toast.makeText(this, R.string.import_not_configured, Toast.LENGTH_LONG).show()
            return
        }
        val title = binding.editRouteTitle.text.toString().trim()
        val type = chosenType()
        val visibility = chosenVisibility()
        // Stops repeat taps while uploading; only the failure branches re-enable it, since success
        // finishes the screen.
        binding.buttonSave.isEnabled = false

        lifecycleScope.launch {
            try {
                val route = withContext(Dispatchers.IO) {
                    val text = "text/plain".toMediaType()
                    val api = ApiClient.get(this@GpxImportActivity)
                    // Sends the bytes as import.gpx with the GPX MIME type, followed by the
                    // trimmed title, a fixed "General" value, the type value and the visibility
                    // wire string as plain text.
                    api.uploadRoute(
                        MultipartBody.Part.createFormData(
                            "file", "import.gpx",
                            bytes.toRequestBody("application/gpx+xml".toMediaType()),
                        ),
                        title.toRequestBody(text),
                        "General".toRequestBody(text),
                        type.toRequestBody(text),
                        visibility?.wire?.toRequestBody(text),
                    )
                }
                Toast.makeText(
                    this@GpxImportActivity,
                    getString(R.string.import_saved, route.title),
                    Toast.LENGTH_LONG,
                ).show()

                // Hand the route to the map screen so the user lands on their map
                // with the new route selected, whichever tab was showing.
                PreferenceHelper.setPendingSelectRoute(this@GpxImportActivity, route.id)
                PreferenceHelper.requestMap(this@GpxImportActivity)
                // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and clears
                // screens above it instead of stacking a new one.
                startActivity(
                    Intent(this@GpxImportActivity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                )
                finish()
            } catch (e: HttpException) {
                binding.buttonSave.isEnabled = true
                // A 409 shows the duplicate message; any other status is reported with its code,
                // e.g. 500 becomes "HTTP 500".
                val msg = if (e.code() == 409)
                    getString(R.string.import_duplicate)
                else
                    getString(R.string.import_save_failed, "HTTP ${e.code()}")
                Toast.makeText(this@GpxImportActivity, msg, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                binding.buttonSave.isEnabled = true
                Toast.makeText(
                    this@GpxImportActivity,
                    getString(R.string.import_save_failed, e.message ?: "?"),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Hides every input and the Save button, leaving only the message in the info text and Cancel.
     */
    private fun showError(message: String) {
        binding.mapPreview.visibility = View.GONE
        binding.editRouteTitle.visibility = View.GONE
        binding.layoutRouteType.visibility = View.GONE
        binding.layoutRouteVisibility.visibility = View.GONE
        binding.buttonSave.visibility = View.GONE
        binding.textRouteInfo.text = message
    }

    override fun onResume() {
        super.onResume()
        // The osmdroid MapView must follow the activity lifecycle, so resume and pause are
        // forwarded to it.
        binding.mapPreview.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.mapPreview.onPause()
    }

    companion object {
        /** Largest GPX file accepted for import (20 MB). */
        private const val MAX_BYTES = 20 * 1024 * 1024
    }
}
