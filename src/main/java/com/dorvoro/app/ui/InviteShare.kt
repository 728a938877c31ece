package com.dorvoro.app.ui

/**
 * The shareable text for an invite link.
 */
object InviteShare {
    /** How long a freshly minted invite stays redeemable. */
    const val DAYS = 7

    /**
     * "works once" is fixed text; keep it matching maxUses = 1 in shareInviteResult.
     */
    fun text(url: String) = "Join me on Dorvoro: $url\nThe link works once, for $DAYS days."
}
