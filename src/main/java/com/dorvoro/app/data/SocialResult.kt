package com.dorvoro.app.data

/** Result contract for social repository calls that throw on IO or protocol failures. */
sealed interface SocialResult<out T> {
    /** The call completed. */
    data class Ok<T>(val value: T) : SocialResult<T>

    /** The call failed. */
    data class Failed(val failure: SocialFailure) : SocialResult<Nothing>
}
