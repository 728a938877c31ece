/*
 * Shows the picture named by the launching intent in a crop view, lets the user zoom it by pinch
 * or slider, then renders the chosen square and uploads it through AvatarUpload. The field picture
 * is set by load and read by save, and save does nothing until it is set. Save stays disabled
 * until decoding succeeds and the crop view has reported its maximum zoom. Upload outcomes go
 * through message, where null means success and any text is shown as an error.
 */
package com.dorvoro.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dorvoro.app.R
import com.dorvoro.app.data.AvatarUpload
import com.dorvoro.app.databinding.ActivityAvatarBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lets the user crop a picture to a square and upload it as the avatar.
 */
class AvatarActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAvatarBinding

    private var picture: Bitmap? = null

    private var following = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAvatarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.avatar_title)

        binding.avatarCancel.setOnClickListener { finish() }
        binding.avatarSave.setOnClickListener { save() }
        binding.avatarSave.isEnabled = false

        // The slider and the drag/pinch are two ways to say the same thing —
        // wire them to each other; `following` keeps the slider from echoing
        // a change made in the crop view back to it.
        binding.avatarCrop.setOnChanged { zoom ->
            following = true
            // The slider rejects values outside valueFrom..valueTo, so a crop zoom of 3.5 against
            // a valueTo of 3 is set as 3.
            binding.avatarZoom.value = zoom.coerceIn(
                binding.avatarZoom.valueFrom,
                binding.avatarZoom.valueTo
            )
            following = false
        }
        // Programmatic changes, such as the one above, arrive with fromUser false and are ignored
        // here as well.
        binding.avatarZoom.addOnChangeListener { _, value, fromUser ->
            if (fromUser && !following) binding.avatarCrop.zoomTo(value)
        }

        // Without a Uri extra the activity closes at once, and the return skips load.
        val uri = intent.getParcelableExtra<Uri>(EXTRA_URI) ?: run {
            finish()
            return
        }
        load(uri)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun load(uri: Uri) {
        binding.avatarProgress.visibility = View.VISIBLE
        lifecycleScope.launch {
            val bitmap = AvatarUpload.decode(applicationContext, uri)
            binding.avatarProgress.visibility = View.GONE
            // A null bitmap means the picture could not be decoded, so the screen closes rather
            // than showing an empty crop.
            if (bitmap == null) {
                Toast.makeText(this@AvatarActivity, R.string.avatar_unreadable, Toast.LENGTH_LONG)
                    .show()
                finish()
                return@launch
            }
            picture = bitmap
            binding.avatarCrop.show(bitmap)
            // The maximum zoom is known once the crop view has been laid out.
            binding.avatarCrop.post {
                val maxZoom = binding.avatarCrop.maxZoom
                // A maxZoom of 1 or less leaves nothing to zoom, so both the slider and its label
                // are hidden. With a maxZoom of 2.5 the slider runs from valueFrom to 2.5.
                binding.avatarZoom.visibility = if (maxZoom > 1f) View.VISIBLE else View.GONE
                binding.avatarZoomLabel.visibility =
                    if (maxZoom > 1f) View.VISIBLE else View.GONE
                if (maxZoom > 1f) binding.avatarZoom.valueTo = maxZoom

                // Enabling Save only inside post means no save can start before the zoom range is
                // set.
                binding.avatarSave.isEnabled = true
            }
        }
    }

    private fun save() {
        val bitmap = picture ?: return
        // If cropSquare returns null, save returns early and the button stays enabled.
        val crop = binding.avatarCrop.cropSquare() ?: return
        // Disabling the button stops a second upload from starting while this one runs.
        binding.avatarSave.isEnabled = false
        binding.avatarProgress.visibility = View.VISIBLE

        lifecycleScope.launch {
            // The square is rendered on the Default dispatcher so bitmap work stays off the main
            // thread.
            val png = withContext(Dispatchers.Default) {
                AvatarUpload.render(bitmap, crop)
            }
            val outcome = AvatarUpload.save(applicationContext, png)
            binding.avatarProgress.visibility = View.GONE
            val reason = message(this@AvatarActivity, outcome)
            if (reason == null) {
                Toast.makeText(this@AvatarActivity, R.string.avatar_saved, Toast.LENGTH_SHORT)
                    .show()
                // The caller receives RESULT_OK only on success. A failed save leaves the activity
                // open.
                setResult(RESULT_OK)
                finish()
            } else {
                Toast.makeText(this@AvatarActivity, reason, Toast.LENGTH_LONG).show()
                // The crop stays on screen, so saving can be tried again.
                binding.avatarSave.isEnabled = true
            }
        }
    }

    companion object {
        private const val EXTRA_URI = "uri"

        /**
         * Stores the Uri under EXTRA_URI, the key that onCreate reads back.
         */
        fun intent(context: Context, picture: Uri): Intent =
            Intent(context, AvatarActivity::class.java).putExtra(EXTRA_URI, picture)

        /**
         * Saved maps to null. A Refused outcome uses its own message when it has one and the
         * generic refusal text otherwise.
         */
        fun message(context: Context, outcome: AvatarUpload.Outcome): String? = when (outcome) {
            is AvatarUpload.Outcome.Saved -> null
            is AvatarUpload.Outcome.Refused ->
                outcome.message ?: context.getString(R.string.avatar_refused)
            AvatarUpload.Outcome.SignedOut -> context.getString(R.string.avatar_signed_out)
            AvatarUpload.Outcome.Offline -> context.getString(R.string.avatar_offline)
        }
    }
}
