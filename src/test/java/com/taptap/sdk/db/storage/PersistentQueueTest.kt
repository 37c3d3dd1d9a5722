/*
 * Checks PersistentQueue against a real file in Robolectric's app files directory. Every config()
 * names queue.bin, so a second queue built from the same config reads what the first one saved.
 * The tests cover capacity eviction, peek that removes nothing, saving after removeAll, recovery
 * from unreadable or oversized files, and keeping the old file when a new snapshot is too large.
 */
package com.taptap.sdk.db.storage

import com.taptap.sdk.db.data.model.Event
import com.taptap.sdk.db.processor.EventProcessor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PersistentQueueTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = (1..4).map { Event("e$it", mapOf("n" to "$it")) }

    /**
     * Defaults are 1 shl 20 = 1,048,576 bytes and capacity 3, so the four test events overflow
     * capacity by one.
     */
    private fun config(maxSize: Int = 1 shl 20, capacity: Int = 3) =
        EventProcessor.Config(context, "queue.bin", maxSize, capacity)

    private fun file() = File(context.filesDir, "queue.bin")

    /**
     * Builds Java-serialized bytes of obj, so a test can plant a well-formed stream that holds the
     * wrong type or is too long.
     */
    private fun serialized(obj: Any) =
        ByteArrayOutputStream().also { ObjectOutputStream(it).use { oos -> oos.writeObject(obj) } }.toByteArray()

    @Test
    fun enqueueEvictsOldestAtCapacityAndRestartRestoresInOrder() = runBlocking {
        val queue = PersistentQueue(config())
        assertFalse(queue.isNotEmpty)
        events.take(3).forEach { assertNull(queue.enqueue(it)) }
        // The fourth enqueue returns the evicted head, events[0], and keeps events[1] through
        // events[3].
        assertEquals(events[0], queue.enqueue(events[3]))
        assertEquals(3, queue.queueSize)
        assertTrue(queue.isNotEmpty)

        assertEquals(events.drop(1), PersistentQueue(config()).peek(3))
    }

    @Test
    fun peekReturnsHeadWithoutRemoving() = runBlocking {
        val queue = PersistentQueue(config())
        events.take(3).forEach { queue.enqueue(it) }
        assertEquals(events.take(2), queue.peek(2))
        assertEquals(events.take(3), queue.peek(10))
        assertEquals(emptyList<Event>(), queue.peek(0))
        assertEquals(3, queue.queueSize)
        assertTrue(runCatching { queue.peek(-1) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun removeAllSavesRemainder() = runBlocking {
        val queue = PersistentQueue(config())
        events.take(3).forEach { queue.enqueue(it) }
        queue.removeAll(queue.peek(2))
        assertEquals(listOf(events[2]), queue.peek(3))
        assertEquals(listOf(events[2]), PersistentQueue(config()).peek(3))
    }

    @Test
    fun badFilesAreEmptiedNotDeleted() {
        val oversized = serialized(arrayListOf(events[0]))
        val bad = mapOf(
            "garbage bytes" to byteArrayOf(1, 2, 3, 4),
            "another type" to serialized("not a list"),
            "list of another type" to serialized(arrayListOf(events[0], "not an event")),
            "larger than maxSize" to oversized,
        )
        for ((what, bytes) in bad) {
            file().writeBytes(bytes)
            // maxSize is one byte below the valid one-event file, so that file fails only on its
            // length. Each case expects an empty queue, with the file still present but truncated
            // to zero bytes.
            val queue = PersistentQueue(config(maxSize = oversized.size - 1))
            assertEquals(what, 0, queue.queueSize)
            assertTrue(what, file().exists())
            assertEquals(what, 0L, file().length())
        }
    }

    @Test
    fun oversizedSnapshotLeavesPreviousFile() = runBlocking {
        PersistentQueue(config()).enqueue(events[0])
        val saved = file().readBytes()
        // maxSize equals the saved one-event file, so the two-event snapshot is larger. The queue
        // in memory still grows to 2, while the file bytes stay unchanged.
        val queue = PersistentQueue(config(maxSize = saved.size))
        queue.enqueue(events[1])
        assertEquals(2, queue.queueSize)
        assertArrayEquals(saved, file().readBytes())
    }
}
