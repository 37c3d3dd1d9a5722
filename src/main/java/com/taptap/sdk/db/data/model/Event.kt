package com.taptap.sdk.db.data.model

import java.io.Serializable

/**
 * An event waiting in the persistent queue; equal when its name and properties are equal.
 */
data class Event(
    val name: String,
    val properties: Map<String, String> = emptyMap(),
) : Serializable
