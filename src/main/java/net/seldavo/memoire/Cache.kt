/*
 * Declares the suspending operations a cache offers over keys and values: reads, writes, removals,
 * removal of entries found invalid, and eviction of everything. Each cache holds the
 * CacheValidationConfig it was built with.
 */
package net.seldavo.memoire

abstract class Cache<KeyType, ValueType, PutType>(val validationConfig: CacheValidationConfig) {
    abstract suspend fun get(key: KeyType): ValueType?
    abstract suspend fun contains(key: KeyType): Boolean?
    abstract suspend fun put(key: KeyType, value: PutType)
    abstract suspend fun putAndGet(key: KeyType, value: PutType): ValueType?
    abstract suspend fun remove(key: KeyType): Boolean
    abstract suspend fun getAndRemove(key: KeyType): ValueType?
    abstract suspend fun removeIfInvalid(key: KeyType): Boolean?
    abstract suspend fun evict()
}
