package com.taptap.sdk.db.processor

import android.content.Context

class EventProcessor {
    /**
     * Where and how much the persistent queue stores: the file [fileName] in [context]'s files
     * directory, at most [maxSize] bytes, holding at most [eventQueueCapacity] events.
     */
    data class Config(
        val context: Context,
        val fileName: String,
        val maxSize: Int,
        val eventQueueCapacity: Int,
    )
}
