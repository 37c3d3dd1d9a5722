/*
 * Generic serializable result holding an integer code, optional message and typed payload.
 */
package com.taptap.sdk.kit.internal.enginebridge

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Keep stops code shrinkers from removing or renaming this class.
 */
@Keep
@Serializable
data class EngineBridgeResult<T>(
    val code: Int = 0,
    val message: String? = "",
    val content: T? = null,
)
