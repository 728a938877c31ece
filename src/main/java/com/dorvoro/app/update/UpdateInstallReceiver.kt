package com.dorvoro.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.dorvoro.app.R

/**
 * Receives the result of [AppUpdater.install].
 *
 * Only `STATUS_PENDING_USER_ACTION` carries the confirmation dialog, and it is
 * launched from here.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // A missing status defaults to STATUS_FAILURE, which falls into the generic failure
        // branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The typed overload exists from API 33. Older releases use the deprecated
                        // untyped call.
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    }
                // NEW_TASK is required because a receiver's context is not an Activity. With no
                // confirmation intent, nothing is shown.
                if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }

            PackageInstaller.STATUS_SUCCESS -> {
                // No Toast; the app being replaced may already be gone.
            }

            PackageInstaller.STATUS_FAILURE_ABORTED ->
                // The user backed out of the system dialog. This is not an error.
                Toast.makeText(context, R.string.update_install_cancelled, Toast.LENGTH_LONG).show()

            else -> {
                // The raw status and system message go to the log. The user only sees the mapped
                // text below.
                Log.w(TAG, "update failed: $status ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                val message =
                    when (status) {
                        // The package cannot run on this device's system version or hardware.
                        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                            "This update needs a newer Android version or hardware this device does not have, " +
                                "so it cannot be installed here. Your data is untouched."

                        // A conflict is reported as a signing-key difference.
                        PackageInstaller.STATUS_FAILURE_CONFLICT,
                        ->
                            "This update is signed with a different key than the installed app, so Android cannot " +
                                "install it over it. Your data is untouched; install the update from a computer instead."

                        PackageInstaller.STATUS_FAILURE_STORAGE -> {
                            context.getString(R.string.update_install_storage)
                        }

                        else -> {
                            context.getString(R.string.update_install_failed)
                        }
                    }
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    private companion object {
        const val TAG = "AppUpdate"
    }
}
