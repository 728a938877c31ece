package com.dorvoro.app.account

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorvoro.app.R
import com.dorvoro.app.databinding.ActivitySignInBinding
import kotlinx.coroutines.launch

/**
 * Receives the browser's redirect at the end of signing in (`…://oauth/callback?code&state`),
 * finishes the sign-in through [AccountFlow.finish] and says how it went. A switch to another
 * account's database restarts the app.
 */
class SignInActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySignInBinding

    /** The callback being finished, so a repeated delivery of the same one is not run twice. */
    private var handled: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySignInBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.signInBack.setOnClickListener { finish() }
        // A recreated screen has already used its callback: the pending sign-in is gone.
        if (savedInstanceState == null) complete(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        complete(intent)
    }

    private fun complete(intent: Intent) {
        val uri = intent.data ?: run {
            finish()
            return
        }
        if (uri == handled) return
        handled = uri
        binding.signInProgress.isVisible = true
        binding.signInBack.isVisible = false
        binding.signInMessage.setText(R.string.sign_in_finishing)
        lifecycleScope.launch {
            val outcome = try {
                AccountFlow.finish(applicationContext, uri)
            } catch (e: AccountFlow.AccountException) {
                binding.signInProgress.isVisible = false
                binding.signInMessage.text = listOfNotNull(getString(R.string.sign_in_failed), e.message).joinToString("\n")
                binding.signInBack.isVisible = true
                return@launch
            }
            binding.signInProgress.isVisible = false
            binding.signInBack.isVisible = true
            binding.signInMessage.text = when (outcome) {
                is AccountFlow.Result.Resumed -> getString(R.string.signed_in_as, outcome.username)
                is AccountFlow.Result.Switched -> getString(R.string.signed_in_as, outcome.username)
                AccountFlow.Result.Cancelled -> getString(R.string.sign_in_cancelled)
            }
            // Another account's data is now on the phone; screens still hold the old one.
            if (outcome is AccountFlow.Result.Switched) AccountFlow.restart(this@SignInActivity)
        }
    }
}
