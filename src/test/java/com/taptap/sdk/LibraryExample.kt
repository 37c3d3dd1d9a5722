/*
 * Prints a walk-through under Robolectric. It fills a three-event PersistentQueue past capacity,
 * then peeks and removes a batch. It reopens the same file to show what was saved, then
 * round-trips an EngineBridgeResult through kotlinx JSON.
 */
package com.taptap.sdk

import com.taptap.sdk.db.data.model.Event
import com.taptap.sdk.db.processor.EventProcessor
import com.taptap.sdk.db.storage.PersistentQueue
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeResult
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The library's example, hosted by Robolectric: mvn -q test -Dtest=LibraryExample */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    @Serializable
    data class Player(val name: String, val level: Int)

    @Test
    fun run() = runBlocking {
        /**
         * Capacity 3 with four enqueues, so the fourth enqueue should report level 1 as evicted.
         */
        val config = EventProcessor.Config(RuntimeEnvironment.getApplication(), "events.bin", 64 * 1024, 3)
        val queue = PersistentQueue(config)
        for (i in 1..4) {
            val evicted = queue.enqueue(Event("level_up", mapOf("level" to "$i")))
            println("enqueued level $i, evicted: $evicted")
        }
        println("size: ${queue.queueSize}, peek(2): ${queue.peek(2)}")
        /**
         * Removing exactly the peeked levels 2 and 3 should leave only level 4.
         */
        queue.removeAll(queue.peek(2))
        println("after removing that batch: ${queue.peek(10)}")
        println("a new queue on the same file restores: ${PersistentQueue(config).peek(10)}")

        /**
         * The JSON leaves out message, so decoding falls back on its default.
         */
        val decoded = Json.decodeFromString<EngineBridgeResult<Player>>(
            """{"code":1,"content":{"name":"Ann","level":5}}""",
        )
        println("decoded (message missing): $decoded")
        println("encoded: ${Json.encodeToString(EngineBridgeResult(0, "ok", Player("Bo", 2)))}")
    }
}
