package com.dorvoro.app.update

import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * The parts of self-update that can be wrong without anyone noticing until an
 * install goes bad, kept apart from anything that can touch a filesystem.
 */
object UpdateRules {
    /** How often an unattended app goes looking. */
    const val CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000

    /** Strictly newer - equal must not install. */
    fun isNewer(
        offered: Long,
        installed: Long,
    ): Boolean = offered > installed

    /** Whether enough time has passed for a silent check. `<=0` on the first run. */
    fun isCheckDue(
        lastCheckMs: Long,
        nowMs: Long,
    ): Boolean = lastCheckMs <= 0 || nowMs < lastCheckMs || nowMs - lastCheckMs >= CHECK_INTERVAL_MS

    /** SHA-256 of [input], lowercase hex. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256Hex(input: InputStream): String {
        // The input is read to its end but not closed, so the caller owns the stream.
        val digest = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            // Only the n bytes just read are hashed. The rest of buf may still hold data from an
            // earlier read.
            digest.update(buf, 0, n)
        }
        // Two hex digits per byte, 64 characters in all. A byte of -1 formats as "ff".
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }

    /** Whether [expected] (a hex digest, case-insensitive, whitespace-tolerant) is [input]'s hash. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun hashMatches(
        input: InputStream,
        expected: String,
    ): Boolean = sha256Hex(input).equals(expected.trim(), ignoreCase = true)
}
