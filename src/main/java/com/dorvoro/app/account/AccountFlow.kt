package com.dorvoro.app.account

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.dorvoro.app.MainActivity
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ApiError
import com.dorvoro.app.api.AuthConfig
import com.dorvoro.app.api.InviteInfo
import com.dorvoro.app.api.MeDto
import com.dorvoro.app.api.OAuth
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.data.StatsRepository
import com.dorvoro.app.database.AccountDatabases
import com.dorvoro.app.push.Push
import com.dorvoro.app.util.PreferenceHelper
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Signs the app in to, and out of, the server behind [ServerConfig.baseUrl].
 *
 * Signing in runs in a browser tab, which hands an authorization code back to
 * the app. See [OAuth] for the protocol.
 *
 * Failures are thrown as [AccountException], with a message fit to show to the user.
 */
object AccountFlow {
  /** Call timeout, in seconds, for revoking the refresh token on sign-out. */
  private const val REVOKE_TIMEOUT_SEC = 5L
  /** Which page of the server signing in starts on. */
  sealed interface Entry {
    /** The sign-in page. */
    data object SignIn : Entry
    /** The account-creation page. */
    data object Register : Entry
    /** An invitation the user has tapped; the server validates the token. */
    data class Invite(val token: String) : Entry
  }

  /** What [finish] did, told back to the screen so that it can say it. */
  sealed interface Result {
    /**
     * The account's database was already in use; no switch happened.
     */
    data class Resumed(val username: String) : Result
    /**
     * The device database changed to the signed-in account's.
     */
    data class Switched(val username: String) : Result
    /**
     * The user declined on the server's page.
     */
    data object Cancelled : Result
  }

  /** A complaint fit to put in front of the user exactly as it stands. */
  class AccountException(message: String) : Exception(message)

  /**
   * Unknown fields in server replies are ignored instead of failing decoding.
   */
  private val json = Json { ignoreUnknownKeys = true }

  /** How this server lets people sign in; [AuthConfig.CLOSED] when it cannot be asked. */
  suspend fun config(baseUrl: String): AuthConfig = withContext(Dispatchers.IO) {
    try {
      ApiClient.anonymous().newCall(Request.Builder().url("$baseUrl/api/auth/config").build()).execute().use {
        // An error status and an unreachable server are both treated as a closed server.
        if (it.isSuccessful) AuthConfig.parse(it.body?.string()) else AuthConfig.CLOSED
      }
    } catch (_: IOException) {
      AuthConfig.CLOSED
    }
  }

  /** Looks up the invitation behind [token]. */
  suspend fun invite(baseUrl: String, token: String): InviteInfo = withContext(Dispatchers.IO) {
    // Encoding keeps a token containing '/' or '?' from changing the request path.
    val url = "$baseUrl/api/auth/invite/" + Uri.encode(token)
    val response = try {
      ApiClient.anonymous().newCall(Request.Builder().url(url).build()).execute()
    } catch (_: IOException) {
      throw AccountException(unreachable(baseUrl))
    }
    response.use {
      val body = it.body?.string()
      if (!it.isSuccessful) {
        throw AccountException(
          ApiError.parse(body)?.message ?: "This invite link is not valid any more. Ask for a new one.",
        )
      }
      // A missing body decodes as "", which fails and becomes the invite error.
      runCatching { json.decodeFromString(InviteInfo.serializer(), body ?: "") }
        .getOrElse { throw AccountException("The server did not understand the invite.") }
    }
  }

  // ---------------------------------------------------------------- starting

  /** Runs [start] for signing in and shows a failure as a toast. */
  suspend fun signInOrExplain(context: Context) {
    try {
      start(context, Entry.SignIn)
    } catch (e: Throwable) {
      // Falls back to "?" when the failure has no message.
      Toast.makeText(context, e.message ?: "?", Toast.LENGTH_LONG).show()
    }
  }

  /** Opens the server's sign-in, account-creation, or invitation page in a browser. */
  suspend fun start(context: Context, entry: Entry) {
    val baseUrl = ServerConfig.baseUrl(context)
    val clientId = clientId(context, baseUrl)
    val verifier = OAuth.newVerifier()
    val state = OAuth.newState()
    // Saved before the browser opens, because the callback arrives later through finish, which
    // needs the state and verifier.
    ServerConfig.savePendingSignIn(context, state, verifier)

    val authorized = OAuth.authorizePath(clientId, redirectUri(context), state, OAuth.challenge(verifier))
    val url = when (entry) {
      // authorizePath is a path, so it is appended straight to the base URL.
      Entry.SignIn -> baseUrl + authorized
      Entry.Register -> OAuth.registerUrl(baseUrl, authorized)
      is Entry.Invite -> OAuth.inviteUrl(baseUrl, entry.token, authorized)
    }
    openInBrowser(context, url)
  }

  /** Opens a page of the server's website in the browser. */
  fun openWebPage(context: Context, path: String) {
    openInBrowser(context, ServerConfig.baseUrl(context) + path)
  }

  private fun openInBrowser(context: Context, url: String) {
    try {
      // NEW_TASK lets a non-Activity context start the browser.
      context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    } catch (e: ActivityNotFoundException) {
      throw AccountException("There is no browser on this phone to sign in with.")
    }
  }

  /**
   * The id this server knows the app by, registering for it on the first use.
   *
   * A cached id is returned without touching the network.
   */
  private suspend fun clientId(context: Context, baseUrl: String): String {
    // Client ids are cached per base URL, so switching servers registers again.
    ServerConfig.clientId(context, baseUrl)?.let { return it }

    return withContext(Dispatchers.IO) {
      val request = Request.Builder()
        .url("$baseUrl/oauth/register")
        .post(OAuth.registrationBody(redirectUri(context)).toRequestBody("application/json".toMediaType()))
        .build()
      val client = try {
        ApiClient.anonymous().newCall(request).execute().use { OAuth.parseClient(it.body?.string()) }
      } catch (_: IOException) {
        throw AccountException(unreachable(baseUrl))
      }
        ?: throw AccountException("$baseUrl does not look like a Dorvoro server.")

      ServerConfig.setClientId(context, baseUrl, client.clientId)
      client.clientId
    }
  }

  // --------------------------------------------------------------- finishing

  /**
   * Completes the sign-in that [uri] came back from, switching the device
   * database when the signed-in account changes.
   */
  @Throws(AccountException::class)
  suspend fun finish(context: Context, uri: Uri): Result {
    // The state and verifier saved by start are read before the callback is parsed; first is the
    // state checked against the callback, second is the verifier sent with the code.
    val pending = ServerConfig.takePendingSignIn(context)
    val baseUrl = ServerConfig.baseUrl(context)

    val code = when (
      val callback =
        OAuth.parseCallback(uri::getQueryParameter, pending?.first, baseUrl)
    ) {
      is OAuth.Callback.Code -> callback.code
      // The user declining is a normal outcome, not an error.
      OAuth.Callback.Denied -> return Result.Cancelled
      OAuth.Callback.Mismatch -> throw AccountException(
        "This sign-in was started somewhere else. Start it again from the app.",
      )
      is OAuth.Callback.Failed -> throw AccountException(
        "Signing in did not work (${callback.error}).",
      )
    }

    // The token request needs the client id that start registered for this same base URL.
    val clientId = ServerConfig.clientId(context, baseUrl)
      ?: throw AccountException("Start signing in again from the app.")

    // A Code callback is only returned for a URI checked against the pending state, so the
    // verifier here belongs to the same sign-in.
    val tokens = withContext(Dispatchers.IO) { exchange(context, baseUrl, clientId, code, pending!!.second) }
    val me = withContext(Dispatchers.IO) { me(baseUrl, tokens.accessToken) }

    val app = context.applicationContext as DorvoroApplication
    val plan = AccountDatabases.planSignIn(
      ServerConfig.databaseFile(context),
      ServerConfig.userId(context),
      baseUrl,
      me.id,
      { context.getDatabasePath(it).exists() },
    ) ?: run {
      // No database switch needed: stay on the current one.
      ServerConfig.signIn(context, tokens, me, ServerConfig.databaseFile(context))
      return Result.Resumed(me.username)
    }

    // Checked only after the tokens and user are known, because only a database switch needs
    // recording stopped; the Resumed path above signs in while recording.
    if (PreferenceHelper.isTrackingEnabled(context)) {
      throw AccountException("Stop the recording first, then sign in as ${me.username}.")
    }

    withContext(Dispatchers.IO) {
      // The database is closed before its file is moved or another one is opened, so no open
      // handle points at the old file.
      app.closeDatabase()
      // Adopting the local database moves it to the account's file; if the
      // move fails, the local file stays in use.
      val database = if (plan.adoptLocal) {
        // When the rename fails, the account keeps using the local file under its old name rather
        // than losing its data.
        if (moveDatabase(context, "geogame.db", plan.target)) plan.target else "geogame.db"
      } else {
        plan.target
      }
      ServerConfig.signIn(context, tokens, me, database)
      ApiClient.clearCache(context)
    }
    return Result.Switched(me.username)
  }

  /** Trades the authorization code for tokens, proving it with [codeVerifier]. */
  private fun exchange(context: Context, baseUrl: String, clientId: String, code: String, codeVerifier: String): OAuth.Tokens {
    val form = FormBody.Builder()
      .add("grant_type", "authorization_code")
      .add("code", code)
      .add("redirect_uri", redirectUri(context))
      .add("client_id", clientId)
      .add("code_verifier", codeVerifier)
      .build()
    val request = Request.Builder().url("$baseUrl/oauth/token").post(form).build()

    val tokens = try {
      ApiClient.anonymous().newCall(request).execute().use { OAuth.parseTokens(it.body?.string()) }
    } catch (_: IOException) {
      throw AccountException(unreachable(baseUrl))
    }
    return tokens ?: throw AccountException("The server refused the sign-in. Try again.")
  }

  private fun me(baseUrl: String, accessToken: String): MeDto {
    val request = Request.Builder()
      .url("$baseUrl/api/auth/me")
      .header("Authorization", "Bearer $accessToken")
      .build()
    val me = try {
      ApiClient.anonymous().newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
          null
        } else {
          // A missing or malformed body yields null, reported below as an unknown user.
          runCatching { json.decodeFromString(MeDto.serializer(), response.body?.string().orEmpty()) }.getOrNull()
        }
      }
    } catch (_: IOException) {
      throw AccountException(unreachable(baseUrl))
    }
    return me ?: throw AccountException("Signed in, but the server did not say who you are. Try again.")
  }

  // ---------------------------------------------------------------- signing out

  /** The number of track points in the device database. */
  suspend fun unsentPoints(context: Context): Int = withContext(Dispatchers.IO) {
    val app = context.applicationContext as DorvoroApplication
    app.database.trackPointDao().countAll()
  }

  /**
   * Signs out and empties this account's device database.
   *
   * The refresh token this device signed in with is revoked on the server as
   * well; a failed revocation does not stop the sign-out.
   */
  @Throws(AccountException::class)
  suspend fun signOut(context: Context) {
    if (PreferenceHelper.isTrackingEnabled(context)) {
      throw AccountException("Stop the recording first.")
    }
    val app = context.applicationContext as DorvoroApplication
    withContext(Dispatchers.IO) {
      // Push and revocation run before ServerConfig.signOut, since revokeSignIn reads the stored
      // credentials and client id.
      Push.unregister(context)
      revokeSignIn(context)
      // The file name is read before sign-out state is cleared, then deleted only after the
      // database is closed.
      val database = ServerConfig.databaseFile(context)
      StatsRepository.clear(context)
      app.closeDatabase()
      ServerConfig.signOut(context)
      context.deleteDatabase(database)
      ApiClient.clearCache(context)
    }
  }

  /** Tells the server this device's sign-in is over, if it was still signed in. */
  private fun revokeSignIn(context: Context) {
    val baseUrl = ServerConfig.baseUrl(context)
    // With no refresh token or client id there is nothing to revoke, so sign-out goes on without a
    // network call.
    val refreshToken = ServerConfig.credentials(context)?.refreshToken ?: return
    val clientId = ServerConfig.clientId(context, baseUrl) ?: return
    revoke(baseUrl, clientId, refreshToken)
  }

  /**
   * Revokes [token], or gives up quietly when the server cannot be reached.
   *
   * The default client gives up after [REVOKE_TIMEOUT_SEC] seconds.
   */
  internal fun revoke(
    baseUrl: String,
    clientId: String,
    token: String,
    client: OkHttpClient = ApiClient.anonymous().newBuilder()
      .callTimeout(REVOKE_TIMEOUT_SEC, TimeUnit.SECONDS)
      .build(),
  ): Boolean = try {
    // Any non-success status gives false; only IOException is swallowed, so other failures reach
    // the caller.
    client.newCall(OAuth.revokeRequest(baseUrl, clientId, token)).execute().use { it.isSuccessful }
  } catch (_: IOException) {
    false
  }

  // ----------------------------------------------------------------- plumbing

  /** Restarts the app process on its main screen. */
  fun restart(context: Context) {
    val intent = Intent.makeRestartActivityTask(ComponentName(context, MainActivity::class.java))
    context.startActivity(intent)
    // Ends this process after starting the restart task, so the app comes back with fresh state.
    Runtime.getRuntime().exit(0)
  }

  /** Moves a whole database file, together with its -wal, -shm and -journal side files. */
  private fun moveDatabase(context: Context, from: String, to: String): Boolean {
    val source = context.getDatabasePath(from)
    val target = context.getDatabasePath(to)
    // The main file goes first; if it cannot be renamed, nothing has moved and the caller keeps
    // the source name.
    if (!source.renameTo(target)) return false
    for (suffix in listOf("-wal", "-shm", "-journal")) {
      val side = File(source.path + suffix)
      // Side files are moved best-effort; a failed rename here does not change the result.
      if (side.exists()) side.renameTo(File(target.path + suffix))
    }
    return true
  }

  private fun unreachable(baseUrl: String): String =
    "Could not reach $baseUrl. Check the address and your connection."

  /** The redirect URI the app registers and signs in with, on its own application id. */
  private fun redirectUri(context: Context): String = OAuth.redirectUri(context.packageName)
}
