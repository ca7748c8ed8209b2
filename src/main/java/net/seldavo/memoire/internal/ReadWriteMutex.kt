/*
 * Provides a coroutine read/write lock built from two Mutexes. Readers count themselves under
 * readersMutex so they can overlap, while a writer takes writeMutex alone and therefore waits
 * until every reader has left.
 */
package net.seldavo.memoire.internal

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// The first reader in locks writeMutex, the last one out unlocks it.
class ReadWriteMutex {
    @PublishedApi internal val writeMutex = Mutex()
    @PublishedApi internal val readersMutex = Mutex()
    @PublishedApi internal var readers = 0

    suspend inline fun <T> read(block: () -> T): T {
        readersMutex.withLock {
            if (readers == 0) writeMutex.lock()
            readers++
        }
        try {
            return block()
        } finally {
            // NonCancellable lets a cancelled reader still lower the count and unlock writeMutex;
            // otherwise writers would wait forever.
            withContext(NonCancellable) {
                readersMutex.withLock { if (--readers == 0) writeMutex.unlock() }
            }
        }
    }

    suspend inline fun <T> write(block: () -> T): T = writeMutex.withLock { block() }
}
