package com.dorvoro.app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dorvoro.app.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the user-facing update flow for one Activity: check → offer → guide
 * the "install unknown apps" permission → download with progress → hand off
 * to the system installer.
 *
 * The activity-result launcher is registered in the constructor, so the flow
 * must be created before the host Activity is started.
 */
class UpdateFlow<H>(
    private val host: H,
    private val context: () -> Context,
) where H : ActivityResultCaller, H : LifecycleOwner {
    // The release waiting for permission, so the settings screen returning can
    // carry straight on to the download instead of making you press twice.
    private var waiting: AppRelease? = null

    /**
     * Registered at construction because activity-result launchers must be registered before the
     * host is started. The result code is never read, so the callback checks the permission again
     * itself.
     */
    private val unknownSources =
        host.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) {
            // waiting is only held in this instance, so a recreated flow has it null and the
            // return from settings is ignored.
            val release = waiting ?: return@registerForActivityResult
            // Cleared first so a later return from settings cannot start the same download again.
            waiting = null
            // Re-check — you may not have switched it on, and we must not move
            // ahead on assumption.
            if (canInstall()) download(release) else {
                Toast
                    .makeText(
                        context(),
                        R.string.update_permission_denied,
                        Toast.LENGTH_LONG,
                    ).show()
            }
        }

    /** Manual check - reports every outcome, since a silent no-op looks the same as a dead button. */
    fun checkNow() {
        // Shown before the check starts so the press gives feedback while the check is still
        // running.
        Toast.makeText(context(), R.string.update_checking, Toast.LENGTH_SHORT).show()
        // lifecycleScope cancels the check along with the host, so no dialog opens on a destroyed
        // Activity.
        host.lifecycleScope.launch {
            when (val result = AppUpdater.check(context())) {
                is AppUpdater.Check.Available -> offer(result.release)

                AppUpdater.Check.UpToDate -> toast(R.string.update_up_to_date)

                AppUpdater.Check.NotSignedIn -> toast(R.string.update_sign_in_first)

                is AppUpdater.Check.Failed ->
                    toast(
                        context().getString(
                            R.string.update_check_failed,
                            result.error.message ?: "?",
                        ),
                    )
            }
        }
    }

    /** Ask before downloading. */
    fun offer(release: AppRelease) {
        val ctx = context()
        MaterialAlertDialogBuilder(ctx)
            .setTitle(ctx.getString(R.string.update_available_title, release.versionName))
            .setMessage(release.changelog.ifBlank { ctx.getString(R.string.update_available_no_notes) })
            .setPositiveButton(R.string.update_action) { _, _ -> start(release) }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    /** Downloads right away if installs are allowed, otherwise explains and opens the permission screen. */
    fun start(release: AppRelease) {
        // With the permission already granted, the explanation dialog is skipped.
        if (canInstall()) {
            download(release)
            return
        }
        val ctx = context()
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.update_permission_title)
            .setMessage(R.string.update_permission_message)
            .setPositiveButton(R.string.update_permission_open) { _, _ ->
                waiting = release
                // waiting is set before launching so the result callback finds the release. The
                // package URI opens this app's own toggle.
                unknownSources.launch(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${ctx.packageName}"),
                    ),
                )
            }.setNegativeButton(R.string.update_later, null)
            .show()
    }

    /**
     * Asked fresh on every call and never cached, because the user can change it in settings at
     * any time.
     */
    private fun canInstall(): Boolean = context().packageManager.canRequestPackageInstalls()

    private fun download(release: AppRelease) {
        // The dialog cannot be closed by back or an outside tap. It is dismissed only on success
        // or failure below.
        val ctx = context()
        // Real progress, not a spinner, so a slow download is not mistaken for a hang.
        val progress =
            MaterialAlertDialogBuilder(ctx)
                .setTitle(ctx.getString(R.string.update_downloading_title, release.versionName))
                .setMessage(ctx.getString(R.string.update_downloading_progress, 0))
                .setCancelable(false)
                .show()

        host.lifecycleScope.launch {
            // Any exception from download or install, other than cancellation, ends up here and
            // becomes the failure dialog.
            runCatching {
                val apk =
                    AppUpdater.download(ctx, release) { percent ->
                        host.lifecycleScope.launch {
                            // Relaunched on lifecycleScope so the dialog is updated on the main
                            // thread, whatever thread reports the percent.
                            progress.setMessage(ctx.getString(R.string.update_downloading_progress, percent))
                        }
                    }
                // Keep the blocking install work off the main thread.
                withContext(Dispatchers.IO) { AppUpdater.install(ctx, apk) }
            }.onFailure { error ->
                progress.dismiss()
                if (error is CancellationException) throw error
                // NotAnUpdate's own message is shown as is. Other errors with no message show "?".
                val message =
                    when (error) {
                        is AppUpdater.HashMismatch -> ctx.getString(R.string.update_hash_mismatch)
                        is AppUpdater.NotAnUpdate -> error.message
                        else -> ctx.getString(R.string.update_download_failed, error.message ?: "?")
                    }
                MaterialAlertDialogBuilder(ctx)
                    .setTitle(R.string.update_failed_title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }.onSuccess { progress.dismiss() }
        }
    }

    /** Resolves [res] against the current context. */
    private fun toast(res: Int) = toast(context().getString(res))

    private fun toast(text: String) {
        Toast.makeText(context(), text, Toast.LENGTH_LONG).show()
    }
}
