// In-memory stand-in for the Firebase Realtime Database API (FirebaseDatabase, DatabaseReference,
// OnDisconnect) used by this app's code. One tree of sorted maps held in memory; writes are done
// at once and return completed Tasks; value listeners fire now and on every change at their path.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val watchers = Watchers()
    private val onDisconnectWrites = mutableMapOf<List<String>, Map<String, Any?>>()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, split(path))

    internal fun read(path: List<String>): Any? = synchronized(this) { path.fold(root) { n, k -> (n as? Map<*, *>)?.get(k) } }

    /**
     * Applies the update paths one after another with no check for overlap, so one key inside
     * another key's path just overwrites in map order. Firebase rejects an update with overlapping
     * paths by throwing a DatabaseException.
     */
    internal fun write(updates: Map<List<String>, Any?>): Task<Void> {
        val stored = updates.mapValues { ClassMapper.toStore(it.value, rtdb = true) }
        synchronized(this) {
            for ((p, v) in stored) root = put(root, p, 0, v)
            watchers.changed()
        }
        return Tasks.forResult<Void>(null)
    }

    // Copies the maps along the path, so a value handed out in a snapshot never changes.
    private fun put(node: Any?, path: List<String>, i: Int, value: Any?): Any? {
        if (i == path.size) return value
        @Suppress("UNCHECKED_CAST")
        val m = java.util.TreeMap<String, Any?>(node as? Map<String, Any?> ?: emptyMap())
        val c = put(m[path[i]], path, i + 1, value)
        if (c == null) m.remove(path[i]) else m[path[i]] = c
        return if (m.isEmpty()) null else m
    }

    internal fun listen(ref: DatabaseReference, l: ValueEventListener) = synchronized(this) {
        watchers.add(ref.path to l, { read(ref.path) }) { l.onDataChange(DataSnapshot(ref, it)) }
    }

    internal fun unlisten(ref: DatabaseReference, l: ValueEventListener) = synchronized(this) { watchers.remove(ref.path to l) }

    // The in-memory connection never drops, so these writes are only held until cancelled.
    internal fun onDisconnect(path: List<String>, updates: Map<String, Any?>?) = synchronized(this) {
        if (updates == null) onDisconnectWrites.remove(path) else onDisconnectWrites[path] = updates
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic fun getInstance(): FirebaseDatabase = instance

        /** The app has one database, whatever URL names it. */
        @JvmStatic fun getInstance(url: String): FirebaseDatabase = instance

        /** For tests: empties the database and drops its listeners. */
        @JvmStatic fun reset() = synchronized(instance) {
            instance.root = null
            instance.watchers.clear()
            instance.onDisconnectWrites.clear()
        }

        /**
         * Accepts any text in keys. Firebase throws a DatabaseException for paths containing . # $
         * [ or ].
         */
        internal fun split(path: String) = path.split('/').filter { it.isNotEmpty() }
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, internal val path: List<String>) {
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(db, path + FirebaseDatabase.split(pathString))

    /** Replaces the value here; null removes it. Objects are stored as maps of their fields. */
    fun setValue(value: Any?): Task<Void> = db.write(mapOf(path to value))

    /** Sets each key (a relative path such as "a/b") to its value in one change. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> =
        db.write(update.entries.associate { (path + FirebaseDatabase.split(it.key)) to it.value })

    fun removeValue(): Task<Void> = setValue(null)

    fun get(): Task<DataSnapshot> = Tasks.forResult(DataSnapshot(this, db.read(path)))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener = listener.also { db.listen(this, it) }

    fun removeEventListener(listener: ValueEventListener) = db.unlisten(this, listener)

    fun onDisconnect() = OnDisconnect(db, path)
}

class OnDisconnect internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    fun updateChildren(update: Map<String, Any?>): Task<Void> = Tasks.forResult<Void>(null).also { db.onDisconnect(path, update) }

    fun cancel(): Task<Void> = Tasks.forResult<Void>(null).also { db.onDisconnect(path, null) }
}
