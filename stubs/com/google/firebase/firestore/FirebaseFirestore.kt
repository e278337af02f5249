// In-memory stand-in for the Cloud Firestore API (FirebaseFirestore, Transaction, settings,
// SetOptions, ListenerRegistration, FirebaseFirestoreException, @PropertyName) used by this app's
// code. Documents are sorted maps held in memory by path; writes are done at once and return
// completed Tasks; snapshot listeners fire now and on every change to what they watch.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.database.ClassMapper
import com.google.firebase.database.Watchers
import java.util.TreeMap

internal typealias Fields = Map<String, Any?>
internal typealias DocWrite = Pair<String, (Fields?) -> Fields?>

class FirebaseFirestore private constructor() {
    // Settings can be replaced at any time here, whereas Firestore throws an IllegalStateException
    // once the instance has been used.
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()
    private val docs = TreeMap<String, Fields>()
    private val watchers = Watchers()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath.trim('/'))

    internal fun read(path: String): Fields? = synchronized(this) { docs[path] }

    /** (id, fields) of every document directly in the collection, by id. */
    internal fun readCollection(path: String): List<Pair<String, Fields>> = synchronized(this) {
        docs.subMap("$path/", "$path/\uffff").entries.filter { '/' !in it.key.substring(path.length + 1) }
            .map { it.key.substringAfterLast('/') to it.value }
    }

    /** Applies all writes or, if one fails, none. */
    internal fun commit(writes: List<DocWrite>): Task<Void> = try {
        // The writes are applied and listeners notified before this returns, so the Task is always
        // already complete; Firestore completes it later.
        synchronized(this) {
            val next = TreeMap<String, Fields?>()
            for ((path, op) in writes) next[path] = op(if (path in next) next[path] else docs[path])
            for ((path, fields) in next) if (fields == null) docs.remove(path) else docs[path] = fields
            watchers.changed()
        }
        Tasks.forResult<Void>(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    internal fun listen(state: () -> Any?, deliver: (Any?) -> Unit): ListenerRegistration = synchronized(this) {
        val key = Any()
        watchers.add(key, state, deliver)
        ListenerRegistration { synchronized(this) { watchers.remove(key) } }
    }

    /** Runs [updateFunction] once, holding the store, and commits its writes if it returns. */
    fun <T> runTransaction(updateFunction: (Transaction) -> T): Task<T> = synchronized(this) {
        // The update function runs exactly once on the calling thread, with no check that reads
        // come before writes; Firestore runs it in the background and may call it again when
        // documents change concurrently.
        try {
            val tx = Transaction(this)
            val result = updateFunction(tx)
            val done = commit(tx.writes)
            done.exception?.let { throw it }
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic fun getInstance(): FirebaseFirestore = instance

        /** For tests: deletes every document and drops all listeners. */
        @JvmStatic fun reset() = synchronized(instance) {
            instance.docs.clear()
            instance.watchers.clear()
        }
    }
}

class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = mutableListOf<DocWrite>()

    fun get(documentRef: DocumentReference) = DocumentSnapshot(documentRef, firestore.read(documentRef.path))

    fun set(documentRef: DocumentReference, data: Any) = apply { writes += documentRef.setWrite(data, false) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>) = apply { writes += documentRef.updateWrite(data) }

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?) =
        update(documentRef, pairs(field, value, moreFieldsAndValues))
}

internal fun pairs(field: String, value: Any?, more: Array<out Any?>): Map<String, Any?> =
    mapOf(field to value) + more.toList().chunked(2).associate { it[0] as String to it[1] }

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic fun merge() = SetOptions(true)
    }
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)

class FirebaseFirestoreSettings private constructor(val cacheSettings: LocalCacheSettings?) {
    class Builder {
        private var cache: LocalCacheSettings? = null
        fun setLocalCacheSettings(settings: LocalCacheSettings) = apply { cache = settings }
        fun build() = FirebaseFirestoreSettings(cache)
    }
}

interface LocalCacheSettings

class PersistentCacheSettings private constructor() : LocalCacheSettings {
    class Builder {
        fun build() = PersistentCacheSettings()
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

/** The stored name of a property, read from its field or getter. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION)
annotation class PropertyName(val value: String)

internal fun toFields(data: Any): Fields {
    @Suppress("UNCHECKED_CAST")
    return ClassMapper.toStore(data, rtdb = false) as? Fields ?: throw IllegalArgumentException("Not a document: $data")
}
