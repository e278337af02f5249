// In-memory stand-in for the Firebase Realtime Database read side (DataSnapshot, ValueEventListener,
// DatabaseError, DatabaseException, @PropertyName, @IgnoreExtraProperties) used by this app's code.
package com.google.firebase.database

class DataSnapshot internal constructor(val ref: DatabaseReference, val value: Any?) {
    val key: String? get() = ref.key

    fun exists() = value != null

    fun child(path: String) = DataSnapshot(ref.child(path), FirebaseDatabase.split(path).fold(value) { n, k -> (n as? Map<*, *>)?.get(k) })

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { (k, v) -> DataSnapshot(ref.child(k as String), v) } ?: emptyList()

    val childrenCount: Long get() = (value as? Map<*, *>)?.size?.toLong() ?: 0L

    /** The value as [valueType]: a number type, String, Boolean, or a class with a no-arg constructor. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? = ClassMapper.fromStore(value, valueType) as T?
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

/**
 * Holds only a message. Firebase's DatabaseError also carries a code and details, so code-based
 * handling cannot be exercised here.
 */
class DatabaseError(val message: String) {
    fun toException() = DatabaseException(message)
}

class DatabaseException(message: String) : RuntimeException(message)

/** The stored name of a property, read from its field or getter. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION)
annotation class PropertyName(val value: String)

/** Stored keys with no matching property are ignored (the stand-in always does so). */
@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties
