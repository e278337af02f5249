// In-memory stand-in for the Cloud Firestore references, queries and snapshots (Query,
// CollectionReference, DocumentReference, DocumentSnapshot, QuerySnapshot) used by this app's code.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.database.ClassMapper
import java.util.TreeMap

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<List<String>, Any?>> = emptyList(),
    private val order: Pair<List<String>, Direction>? = null,
    private val max: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) =
        Query(firestore, collectionPath, filters + (field.split('.') to ClassMapper.toStore(value, rtdb = false)), order, max)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(firestore, collectionPath, filters, field.split('.') to direction, max)

    /**
     * Zero yields an empty result here, and a negative value fails only when the query runs,
     * inside take; Firestore rejects a limit that is not positive at once with an
     * IllegalArgumentException.
     */
    fun limit(limit: Long) = Query(firestore, collectionPath, filters, order, limit)

    /**
     * The query runs synchronously and the Task is complete on return; Firestore completes it
     * later.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot(run()))

    /**
     * The first snapshot arrives before this returns, and the error argument is always null;
     * Firestore delivers snapshots asynchronously, on the main thread by default.
     */
    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        firestore.listen({ run() }) { @Suppress("UNCHECKED_CAST") listener(snapshot(it as List<Pair<String, Fields>>), null) }

    // Documents lacking the ordered field are left out, as Firestore does.
    private fun run(): List<Pair<String, Fields>> {
        var docs = firestore.readCollection(collectionPath).filter { (_, d) -> filters.all { (f, v) -> d.has(f) && d.at(f) == v } }
        order?.let { (f, dir) ->
            docs = docs.filter { it.second.has(f) }.sortedWith { a, b -> compare(a.second.at(f), b.second.at(f)) }
            if (dir == Direction.DESCENDING) docs = docs.reversed()
        }
        return max?.let { docs.take(it.toInt()) } ?: docs
    }

    private fun snapshot(docs: List<Pair<String, Fields>>) =
        QuerySnapshot(docs.map { (id, d) -> DocumentSnapshot(DocumentReference(firestore, collectionPath, id), d) })

    private fun compare(a: Any?, b: Any?): Int = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        a is Boolean && b is Boolean -> a.compareTo(b)
        else -> rank(a).compareTo(rank(b))
    }

    private fun rank(v: Any?) = when (v) { null -> 0; is Boolean -> 1; is Number -> 2; is String -> 3; is List<*> -> 4; else -> 5 }
}

private fun Fields.at(path: List<String>): Any? = path.fold(this as Any?) { n, k -> (n as? Map<*, *>)?.get(k) }

private fun Fields.has(path: List<String>) = (path.dropLast(1).fold(this as Any?) { n, k -> (n as? Map<*, *>)?.get(k) } as? Map<*, *>)?.containsKey(path.last()) == true

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    /** A new document with a random 20-character id. */
    fun document() = document((1..20).map { ID_CHARS.random() }.joinToString(""))

    fun document(documentPath: String) = DocumentReference(firestore, collectionPath, documentPath)

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, collectionPath: String, val id: String) {
    val path = "$collectionPath/$id"

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.read(path)))

    fun set(data: Any): Task<Void> = firestore.commit(listOf(setWrite(data, false)))

    fun set(data: Any, options: SetOptions): Task<Void> = firestore.commit(listOf(setWrite(data, options.merge)))

    /** Dotted keys such as "wallet.purchasedCoins" name fields inside maps. Fails if the document is missing. */
    fun update(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(updateWrite(data)))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> = update(pairs(field, value, moreFieldsAndValues))

    fun delete(): Task<Void> = firestore.commit(listOf(path to { _ -> null }))

    fun addSnapshotListener(listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        firestore.listen({ firestore.read(path) }) { @Suppress("UNCHECKED_CAST") listener(DocumentSnapshot(this, it as Fields?), null) }

    // A merge sets each given field (a key is a field name, dots and all) and merges maps into maps
    // already there.
    internal fun setWrite(data: Any, merge: Boolean): DocWrite {
        val fields = toFields(data)
        return path to { old -> if (merge) fields.entries.fold(old ?: emptyMap()) { d, (k, v) -> d.putAt(listOf(k), v, true) } else fields }
    }

    internal fun updateWrite(data: Map<String, Any?>): DocWrite {
        val fields = toFields(data)
        return path to { old ->
            fields.entries.fold(old ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path")) { d, (k, v) -> d.putAt(k.split('.'), v, false) }
        }
    }
}

private fun Fields.putAt(path: List<String>, v: Any?, merge: Boolean): Fields {
    val out = TreeMap<String, Any?>(this)
    val k = path[0]
    val cur = out[k]
    @Suppress("UNCHECKED_CAST")
    out[k] = when {
        path.size > 1 -> ((cur as? Fields) ?: emptyMap()).putAt(path.drop(1), v, merge)
        merge && v is Map<*, *> && cur is Map<*, *> -> (v as Fields).entries.fold(cur as Fields) { d, (k2, v2) -> d.putAt(listOf(k2), v2, true) }
        else -> v
    }
    return out
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Fields?) {
    val id: String get() = reference.id

    fun exists() = fields != null

    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields as Map<String, Any>?

    @Suppress("UNCHECKED_CAST")
    fun <T> toObject(valueType: Class<T>): T? = ClassMapper.fromStore(fields, valueType) as T?
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}
