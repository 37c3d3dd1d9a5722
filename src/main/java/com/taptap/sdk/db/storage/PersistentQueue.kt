/*
 * Keeps a queue of Event objects in memory and mirrors it to a file in the app's files directory
 * using Java object serialization. Construction blocks while the file is read back into the deque.
 * Each enqueue or removeAll first changes the deque and then calls save, which rewrites the whole
 * file from a snapshot through a memory-mapped channel. A Mutex keeps load and save from
 * overlapping, but deque changes happen outside it. A missing, empty, oversized or unreadable file
 * makes load return an empty list, and the last two cases also truncate the file.
 */
package com.taptap.sdk.db.storage

import android.util.Log
import com.taptap.sdk.db.data.model.Event
import com.taptap.sdk.db.processor.EventProcessor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PersistentQueue(private val config: EventProcessor.Config) {
    private val queue = ConcurrentLinkedDeque<Event>()
    /**
     * load, save and clearFile all use this one path, config.fileName under filesDir.
     */
    private val persistentFile = File(config.context.filesDir, config.fileName)
    /**
     * This lock covers only file access; the deque is a concurrent collection and is changed
     * without the lock.
     */
    private val fileLock = Mutex()
    
    companion object {
        private const val TAG = "PersistentQueue"
        
    }
    
    /**
     * runBlocking makes the constructor wait for load, so persisted events are in the deque before
     * any enqueue or peek can run.
     */
    init {
        // 初始化时加载持久化数据
        runBlocking {
            val loaded = load()
            queue.addAll(loaded)
            Log.d(TAG, "加载了 ${loaded.size} 个持久化事件")
        }
    }

    /**
     * 清空文件内容，不删除文件
     */
    private fun clearFile() {
        // The buffered writer opens the file for overwrite, leaving zero bytes, so the next load
        // takes the fileSize <= 0 branch. It takes no lock itself and is only called from load
        // while the lock is held.
        try {
            persistentFile.bufferedWriter().use { writer ->
                writer.write("")  // 写入空字符串覆盖原有内容
                writer.flush()
            }
            Log.i(TAG, "已清空文件")
        } catch (e: Exception) {
            Log.e(TAG, "清空文件失败", e)
        }
    }

    /**
     * 从文件加载事件
     */
    private suspend fun load(): List<Event> = withContext(Dispatchers.IO) {
        fileLock.withLock {
            try {
                if (!persistentFile.exists()) {
                    Log.d(TAG, "文件不存在，返回空列表")
                    return@withLock emptyList()
                }

                // 检查文件大小
                val fileSize = persistentFile.length()
                if (fileSize <= 0) {
                    Log.d(TAG, "文件为空")
                    return@withLock emptyList()
                }
                // For example, with maxSize 1024 a 2048-byte file is truncated and loading yields
                // no events.
                if (fileSize > config.maxSize) {
                    Log.e(TAG, "文件大小异常: $fileSize > ${config.maxSize}，清空文件")
                    clearFile()  // 清空而不是删除
                    return@withLock emptyList()
                }

                // 读取文件
                val bytes = readFromFile(fileSize)
                Log.d(TAG, "读取数据: $fileSize 字节（文件实际大小）")

                // 类型安全的反序列化
                ObjectInputStream(ByteArrayInputStream(bytes)).use { ois ->
                    val obj = ois.readObject()
                    validateEvents(obj)
                }
            } catch (e: Throwable) {
                // This Throwable catch also covers failed deserialization and the
                // IllegalStateException from validateEvents, so any bad content leads to an empty
                // file.
                Log.e(TAG, "加载失败，清空文件: ${e.message}", e)
                clearFile()  // 清空而不是删除
                emptyList()
            }
        }
    }

    /**
     * The file is mapped read-only and copied into a new array; load has already checked size
     * against maxSize before calling this.
     */
    private fun readFromFile(size: Long): ByteArray {
        return RandomAccessFile(persistentFile, "r").use { raf ->
            val buffer = raf.channel.map(
                FileChannel.MapMode.READ_ONLY,
                0,
                size
            )
            // 复制到目标数组
            ByteArray(size.toInt()).also { buffer.get(it) }
        }
    }

    private suspend fun save() {
        withContext(Dispatchers.IO) {
            fileLock.withLock {
                try {
                    // 先写入内存
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    // A plain List snapshot is written, which is the shape validateEvents accepts
                    // on the next load.
                    val bytes = ObjectOutputStream(byteArrayOutputStream).use { oos ->
                        oos.writeObject(queue.toList())
                        byteArrayOutputStream.toByteArray()
                    }
                    
                    // 然后设置文件大小并写入
                    val bytesSize = bytes.size.toLong()
                    // Nothing is written here, so the file keeps its previous contents while the
                    // deque still holds the new state.
                    if (bytesSize > config.maxSize) {
                        Log.e(TAG, "数据过大: $bytesSize > ${config.maxSize}")
                        return@withLock
                    }
                    
                    // setLength comes before mapping so the region fits exactly and old trailing
                    // bytes are cut off when the new data is shorter.
                    RandomAccessFile(persistentFile, "rw").use { raf ->
                        // 先设置文件大小
                        raf.setLength(bytesSize)
                        // 映射整个文件进行写入
                        val buffer = raf.channel.map(
                            FileChannel.MapMode.READ_WRITE,
                            0,
                            bytesSize
                        )
                        // 一次性写入所有数据
                        buffer.put(bytes)
                    }
                    
                    Log.d(TAG, "保存成功: ${queue.size} 个事件, 文件大小: $bytesSize 字节")
                } catch (e: Throwable) {
                    Log.e(TAG, "保存失败", e)
                    // 不清理文件，让下次能继续尝试
                }
            }
        }
    }

    private fun validateEvents(obj: Any?): List<Event> {
        // 1. 验证是否是 List
        if (obj !is List<*>) {
            throw IllegalStateException(
                "数据类型错误：期望 List<Event>，实际是 ${obj?.javaClass?.name}"
            )
        }

        // 2. 验证列表元素类型
        val invalidIndex = obj.indexOfFirst { it !is Event }
        // Every element is checked, so a single foreign object rejects the whole list.
        if (invalidIndex != -1) {
            throw IllegalStateException(
                "List[$invalidIndex] 元素类型错误：期望 Event，实际是 ${obj[invalidIndex]?.javaClass?.name}"
            )
        }

        // 3. 类型转换
        @Suppress("UNCHECKED_CAST")
        return obj as List<Event>
    }

    /**
     * 入队操作
     * @param event 要添加的事件
     * @return 返回因队列满而被丢弃的最旧事件，如果没有丢弃则返回 null
     */
    suspend fun enqueue(event: Event): Event? {
        var discardedEvent: Event? = null
        // With capacity 3 and 3 queued events, the head is polled and returned, the new event is
        // appended, and the size stays 3.
        if (queueSize >= config.eventQueueCapacity) {
            discardedEvent = queue.poll()
        }
        queue.add(event)
        // Every enqueue rewrites the full file, not just the new event.
        save()
        return discardedEvent
    }

    /**
     * 获取当前队列大小
     */
    val queueSize: Int
        get() = queue.size

    /**
     * 检查队列是否为空
     */
    val isNotEmpty: Boolean
        get() = queue.isNotEmpty()

    /**
     * 返回队列前n条数据
     * @param n 返回的数量
     * @return 前n条数据列表
     */
    fun peek(n: Int): List<Event> {
        // A negative n throws, and zero returns an empty list without touching the deque.
        if (n < 0) throw IllegalArgumentException("n must be > 0")
        if (n == 0) return emptyList()
        val result = mutableListOf<Event>()
        val iterator = queue.iterator()
        
        var count = 0
        // This returns up to n events from the head in queue order without removing any of them.
        while (iterator.hasNext() && count < n) {
            result.add(iterator.next())
            count++
        }
        
        return result
    }

    /**
     * 删除在给定列表中的数据
     * @param items 要删除的数据列表
     */
    suspend fun removeAll(items: List<Event>) {
        // Matching uses Event equality, and every matching occurrence is dropped before the file
        // is rewritten.
        queue.removeAll(items)
        save()
    }
}
