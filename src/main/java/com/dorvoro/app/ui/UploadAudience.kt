package com.dorvoro.app.ui

import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.dorvoro.app.api.ContentKind
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.data.Audience
import com.dorvoro.app.data.VisibilityDefaults

/**
 * The audience preset an upload sheet leads with: the account's default
 * for that content kind, when that default is still among the choices
 * the account may set. A default outside them is treated as unset before
 * `Audience.uploadChoices` builds the list.
 */
internal object UploadAudience {
    /**
     * Points [field]'s `MaterialAutoCompleteTextView` at an
     * account-aware audience picker for [kind], and returns a reader for
     * the actual selection: null means leave it unset.
     */
    fun setup(
        field: MaterialAutoCompleteTextView,
        kind: ContentKind,
    ): () -> Visibility? {
        // Builds the same choice list the reader below maps back from, so labels and choices stay
        // index-aligned.
        val ctx = field.context
        val available = Visibility.choicesFor(ServerConfig.accountStatus(ctx))
        val stored = VisibilityDefaults.get(ctx)[kind]
        val effective = stored?.takeIf { it in available }
        val choices = Audience.uploadChoices(effective, available)
        val labels =
            choices.map { visibility ->
                when {
                    visibility != null -> ctx.getString(AudienceUi.label(visibility))
                    // The null entry is the "leave unset" preset: it names the effective default
                    // when there is one, otherwise the server-default text.
                    effective != null ->
                        ctx.getString(
                            com.dorvoro.app.R.string.visibility_upload_default,
                            ctx.getString(AudienceUi.label(effective)),
                        )
                    else -> ctx.getString(com.dorvoro.app.R.string.visibility_upload_server_default)
                }
            }
        field.setSimpleItems(labels.toTypedArray())
        // Opens on the null entry, so `Audience.uploadChoices` must include null.
        field.setText(labels[choices.indexOf(null)], false)
        // Text matching no label gives index -1 and so null (unset); with duplicate labels the
        // first match wins.
        return { choices.getOrNull(labels.indexOf(field.text.toString())) }
    }
}
