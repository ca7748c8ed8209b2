/*
 * Exercises SyncCache through MapCache, a HashMap-backed subclass in which values beginning with
 * "old" count as invalid. The tests expect reads to drop invalid entries from the map, and expect
 * writes, removals and eviction to reach it. They also check that rwMutex lets readers overlap
 * while a writer waits.
 */
package net.seldavo.memoire

import kotlinx.coroutines.*
import kotlin.test.*
import org.junit.jupiter.api.Timeout

class MapCache : SyncCache<String, String, String, String>(CacheValidationConfig()) {
    val map = HashMap<String, String>()
    override val String.internal get() = this
    /**
     * The one-nanosecond sleep pauses the thread on every lookup, giving a concurrent put room to
     * interleave.
     */
    override fun internalGet(key: String) = Thread.sleep(0, 1).let { map[key] }
    override fun internalContains(key: String) = key in map
    override fun internalPut(key: String, value: String) { map[key] = value }
    override fun internalPutAndGet(key: String, value: String) = value.also { map[key] = it }
    override fun internalRemove(key: String) = map.remove(key) != null
    override fun internalGetAndRemove(key: String) = map.remove(key)
    /**
     * An absent key gives null, which removeIfInvalid returns after b is already gone.
     */
    override fun internalIsInvalid(key: String) = map[key]?.startsWith("old")
    override fun internalEvict() = map.clear()
}

class SyncCacheTest {
    val cache = MapCache()

    @Test fun reads() = runBlocking {
        cache.put("a", "new")
        cache.put("b", "old")
        cache.put("c", "old")
        assertEquals("new", cache.get("a"))
        assertEquals(true, cache.contains("a"))
        assertNull(cache.get("b"))
        assertEquals(false, cache.contains("c"))
        assertEquals(setOf("a"), cache.map.keys)
        assertNull(cache.get("x"))
        assertEquals(false, cache.contains("x"))
    }

    @Test fun writes() = runBlocking {
        cache.put("a", "new")
        assertEquals("new", cache.get("a"))
        assertEquals("newer", cache.putAndGet("b", "newer"))
    }

    @Test fun removes() = runBlocking {
        cache.put("a", "new")
        cache.put("b", "old")
        assertEquals(false, cache.removeIfInvalid("a"))
        assertEquals(true, cache.removeIfInvalid("b"))
        assertNull(cache.removeIfInvalid("b"))
        assertEquals("new", cache.getAndRemove("a"))
        cache.put("a", "new")
        assertTrue(cache.remove("a"))
        assertTrue(cache.map.isEmpty())
    }

    @Test fun evicts() = runBlocking {
        cache.put("a", "new")
        cache.evict()
        assertNull(cache.get("a"))
    }

    @Test @Timeout(5) fun readersShareTheLockAndWritersHoldItAlone() = runBlocking {
        val lock = cache.rwMutex
        val leave = Job()
        var inside = false
        // The reader sets inside, then stays within the read lock until leave completes; yield
        // lets it start first on runBlocking's single thread.
        launch { lock.read { inside = true; leave.join(); inside = false } }
        yield()
        // A second read gets in while the first is still held, which shows readers share the lock.
        assertTrue(lock.read { inside })
        val writer = async { lock.write { inside } }
        leave.complete()
        // The writer waits for the last reader, which clears inside before leaving, so it sees
        // false.
        assertFalse(writer.await())
        assertFails { lock.read { error("x") } }
        assertFails { lock.write { error("x") } }
        // A failing block must still release the lock, or this write would hang until the timeout.
        lock.write { }
    }

    @Test fun getNeverReturnsInvalidEntryDuringPuts() = runBlocking(Dispatchers.Default) {
        val writer = launch { while (isActive) { cache.put("k", "old"); cache.put("k", "new") } }
        repeat(2_000) { assertNotEquals("old", cache.get("k")) }
        writer.cancel()
    }
}
