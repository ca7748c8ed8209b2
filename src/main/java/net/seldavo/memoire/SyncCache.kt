/*
 * Serializes a subclass's unsynchronized internal storage behind a read-write mutex, so suspending
 * cache calls map their key to the internal key type and then run the matching internal method
 * under the read lock for lookups or the write lock for changes. Lookups that find an invalid
 * entry drop the read lock and take the write lock to remove it.
 */
package net.seldavo.memoire

import net.seldavo.memoire.internal.ReadWriteMutex

abstract class SyncCache<KeyType, InternalKeyType, ValueType, PutType>(
    validationConfig: CacheValidationConfig
) : Cache<KeyType, ValueType, PutType>(validationConfig) {
    /**
     * Guards every internal* call made by the overrides below.
     */
    val rwMutex = ReadWriteMutex()

    abstract val KeyType.internal: InternalKeyType
    abstract fun internalGet(key: InternalKeyType): ValueType?
    abstract fun internalContains(key: InternalKeyType): Boolean
    abstract fun internalPut(key: InternalKeyType, value: PutType)
    abstract fun internalPutAndGet(key: InternalKeyType, value: PutType): ValueType?
    abstract fun internalRemove(key: InternalKeyType): Boolean
    abstract fun internalGetAndRemove(key: InternalKeyType): ValueType?
    abstract fun internalIsInvalid(key: InternalKeyType): Boolean?
    fun internalRemoveIfInvalid(key: InternalKeyType): Boolean? {
        val invalid = internalIsInvalid(key) ?: return null
        if (invalid)
            internalRemove(key)
        return invalid
    }

    abstract fun internalEvict()


    override suspend fun get(key: KeyType): ValueType? {
        val internalKey = key.internal

        // The false branch returns the value from get while still holding the read lock; otherwise
        // the block yields whether an invalid entry was seen.
        val shouldRemove = rwMutex.read {
            when (internalIsInvalid(internalKey)) {
                false -> return internalGet(internalKey)
                true -> true
                null -> false
            }
        }

        if (shouldRemove) {
            // Another caller may change the entry between the two locks, hence the re-check rather
            // than a plain remove.
            rwMutex.write { internalRemoveIfInvalid(internalKey) }
        }
        return null
    }

    override suspend fun contains(key: KeyType): Boolean? {
        val internalKey = key.internal

        // Answers only true or false, never null.
        return when (rwMutex.read { internalIsInvalid(internalKey) }) {
            null -> false
            true -> {
                rwMutex.write { internalRemoveIfInvalid(internalKey) }
                false
            }
            false -> true
        }
    }

    override suspend fun put(key: KeyType, value: PutType) {
        val internalKey = key.internal

        rwMutex.write { internalPut(internalKey, value) }
    }

    override suspend fun putAndGet(key: KeyType, value: PutType): ValueType? {
        val internalKey = key.internal

        return rwMutex.write { internalPutAndGet(internalKey, value) }
    }

    override suspend fun remove(key: KeyType): Boolean {
        val internalKey = key.internal

        return rwMutex.write { internalRemove(internalKey) }
    }

    override suspend fun getAndRemove(key: KeyType): ValueType? {
        val internalKey = key.internal

        return rwMutex.write { internalGetAndRemove(internalKey) }
    }

    override suspend fun removeIfInvalid(key: KeyType): Boolean? {
        val internalKey = key.internal

        return rwMutex.write { internalRemoveIfInvalid(internalKey) }
    }

    override suspend fun evict() {
        rwMutex.write { internalEvict() }
    }
}
