package com.dorvoro.app.ui

import com.dorvoro.app.api.CreateInviteBody
import com.dorvoro.app.api.InviteDto

/**
 * Mint a new single-use invite that stays redeemable for InviteShare.DAYS days.
 */
internal suspend fun FriendsActivity.shareInviteResult(): InviteDto = api.createInvite(CreateInviteBody(maxUses = 1, expiresDays = InviteShare.DAYS))
