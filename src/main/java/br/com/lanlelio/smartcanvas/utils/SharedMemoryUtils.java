package br.com.lanlelio.smartcanvas.utils;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Objects kept in memory under generated keys, so that screens hand each other a small
 * {@link SharedMemoryEntry} (the key) instead of serializing the object into an Intent.
 * <p>
 * The process-wide memory is {@link #getInstance()}. A notification, whose Intent may outlive the
 * process, puts its objects in a {@link #getNewInstance()} that travels with the Intent and is
 * merged into the process-wide memory when the screen opens.
 */
public class SharedMemoryUtils implements Serializable {

    private static final long serialVersionUID = 6171838916441349716L;

    private static final SharedMemoryUtils sInstance = new SharedMemoryUtils();

    private final Map<String, Object> mObjects = new ConcurrentHashMap<>();

    private SharedMemoryUtils() {
    }

    public static SharedMemoryUtils getInstance() {
        return sInstance;
    }

    /**
     * A separate memory, to travel inside an Intent.
     */
    public static SharedMemoryUtils getNewInstance() {
        return new SharedMemoryUtils();
    }

    public static void clearSharedMemory() {
        sInstance.mObjects.clear();
    }

    /**
     * Copies every object of {@code sharedMemory} into this memory (same keys).
     */
    public void merge(SharedMemoryUtils sharedMemory) {
        if (sharedMemory != null) {
            mObjects.putAll(sharedMemory.mObjects);
        }
    }

    /**
     * A key to an object in the process-wide shared memory.
     */
    public static class SharedMemoryEntry<T> implements Serializable {

        private static final long serialVersionUID = -2920370255218155009L;

        private final String mKey;

        private SharedMemoryEntry(String key) {
            mKey = key;
        }

        /**
         * Stores the object in the process-wide memory under a new key.
         */
        public static <T> SharedMemoryEntry<T> createCustomSharedMemoryEntryWithObject(T object) {
            return createCustomSharedMemoryEntryWithObject(sInstance, object);
        }

        /**
         * Stores the object in {@code sharedMemory} under a new key; the entry reads it from the
         * process-wide memory once {@code sharedMemory} has been merged into it. A null object is
         * not stored, so its entry has no object.
         */
        public static <T> SharedMemoryEntry<T> createCustomSharedMemoryEntryWithObject(SharedMemoryUtils sharedMemory, T object) {
            SharedMemoryEntry<T> entry = new SharedMemoryEntry<>(UUID.randomUUID().toString());
            if (object != null) {
                sharedMemory.mObjects.put(entry.getKey(), object);
            }
            return entry;
        }

        public String getKey() {
            return mKey;
        }

        public boolean hasObjectInSharedMemory() {
            return sInstance.mObjects.containsKey(mKey);
        }

        @SuppressWarnings("unchecked")
        public T getObjectFromSharedMemory() {
            return (T) sInstance.mObjects.get(mKey);
        }
    }
}
