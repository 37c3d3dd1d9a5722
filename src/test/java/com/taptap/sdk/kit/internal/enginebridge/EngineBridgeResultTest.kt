/*
 * Round-trips EngineBridgeResult<Payload> through kotlinx JSON. Decoding a body with only content
 * gives code 0 and an empty message. Encoding writes code, message and content in that order, and
 * that output decodes back to an equal value.
 */
package com.taptap.sdk.kit.internal.enginebridge

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class EngineBridgeResultTest {
    @Serializable
    data class Payload(val id: Int, val tags: List<String>)

    @Test
    fun decodesWithDefaultsAndEncodesBack() {
        assertEquals(
            EngineBridgeResult(0, "", Payload(7, listOf("a"))),
            Json.decodeFromString<EngineBridgeResult<Payload>>("""{"content":{"id":7,"tags":["a"]}}"""),
        )
        val result = EngineBridgeResult(2, "failed", Payload(1, emptyList()))
        val json = Json.encodeToString(result)
        assertEquals("""{"code":2,"message":"failed","content":{"id":1,"tags":[]}}""", json)
        assertEquals(result, Json.decodeFromString<EngineBridgeResult<Payload>>(json))
    }
}
