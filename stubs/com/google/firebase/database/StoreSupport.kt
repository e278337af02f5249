// In-memory stand-in for Firebase (Realtime Database and Cloud Firestore) as used by this app's
// code: the shared parts. ClassMapper turns model objects into stored maps and back by their
// fields (named by @PropertyName where given); Watchers keeps listeners and hands them each
// change in order, on the thread that made it.
package com.google.firebase.database

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap

internal object ClassMapper {
    private val fieldCache = ConcurrentHashMap<Class<*>, List<Pair<String, Field>>>()

    /**
     * Only the class's own declared fields are mapped, private ones included and superclass fields
     * left out; Firebase's own mapper reads public fields and getters across the class hierarchy.
     */
    private fun fields(c: Class<*>): List<Pair<String, Field>> = fieldCache.getOrPut(c) {
        c.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .map { f -> f.isAccessible = true; propertyName(c, f) to f }
    }

    private fun propertyName(c: Class<*>, f: Field): String {
        val n = f.name
        val getter = if (n.length > 2 && n.startsWith("is") && n[2].isUpperCase()) n else "get" + n.replaceFirstChar { it.uppercase() }
        for (e in listOfNotNull(f, c.methods.firstOrNull { it.name == getter && it.parameterCount == 0 })) {
            e.getAnnotation(PropertyName::class.java)?.let { return it.value }
            e.getAnnotation(com.google.firebase.firestore.PropertyName::class.java)?.let { return it.value }
        }
        return n
    }

    /** Stored form: String, Boolean, Long, Double, List, sorted Map. [rtdb] drops nulls and empty maps. */
    fun toStore(v: Any?, rtdb: Boolean): Any? = when (v) {
        null, is String, is Boolean, is Long, is Double -> v
        is Int, is Short, is Byte -> (v as Number).toLong()
        is Float -> v.toDouble()
        is Char -> v.toString()
        is Enum<*> -> v.name
        is Map<*, *> -> pack(v.entries.map { it.key.toString() to it.value }, rtdb)
        is Iterable<*> -> v.map { toStore(it, rtdb) }
        else -> pack(fields(v.javaClass).map { (n, f) -> n to f.get(v) }, rtdb)
    }

    private fun pack(entries: List<Pair<String, Any?>>, rtdb: Boolean): Map<String, Any?>? {
        val m = TreeMap<String, Any?>()
        for ((k, x) in entries) toStore(x, rtdb).let { if (it != null || !rtdb) m[k] = it }
        return if (rtdb && m.isEmpty()) null else m
    }

    private fun raw(t: Type): Class<*> = when (t) {
        is Class<*> -> t
        is ParameterizedType -> raw(t.rawType)
        is WildcardType -> raw(t.upperBounds[0])
        else -> Any::class.java
    }

    private fun arg(t: Type, i: Int): Type = (t as? ParameterizedType)?.actualTypeArguments?.get(i) ?: Any::class.java

    /** Reads a stored value as [type]: numbers to the field's number type, maps to objects made by their no-arg constructor. */
    fun fromStore(v: Any?, type: Type): Any? {
        if (v == null) return null
        val c = raw(type)
        return when (c.kotlin.javaObjectType) {
            String::class.java -> if (v is Map<*, *> || v is List<*>) fail(v, c) else v.toString()
            Int::class.javaObjectType -> (v as Number).toInt()
            Long::class.javaObjectType -> (v as Number).toLong()
            Double::class.javaObjectType -> (v as Number).toDouble()
            Float::class.javaObjectType -> (v as Number).toFloat()
            Boolean::class.javaObjectType -> v as Boolean
            Any::class.java -> v
            else -> when {
                c.isEnum -> c.enumConstants.first { (it as Enum<*>).name == v }
                Collection::class.java.isAssignableFrom(c) ->
                    (v as? List<*> ?: (v as? Map<*, *>)?.values ?: fail(v, c)).map { fromStore(it, arg(type, 0)) }
                Map::class.java.isAssignableFrom(c) ->
                    (v as? Map<*, *> ?: fail(v, c)).entries.associate { it.key.toString() to fromStore(it.value, arg(type, 1)) }
                else -> {
                    val m = v as? Map<*, *> ?: fail(v, c)
                    val o = c.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
                    for ((n, f) in fields(c)) if (m.containsKey(n)) fromStore(m[n], f.genericType)?.let { f.set(o, it) }
                    o
                }
            }
        }
    }

    private fun fail(v: Any, c: Class<*>): Nothing = throw DatabaseException("Can't convert ${v.javaClass.name} to ${c.name}")
}

/** Listeners of one store; the store calls every member while holding its own lock. */
internal class Watchers {
    private class Reg(val key: Any, val state: () -> Any?, val deliver: (Any?) -> Unit) { var last: Any? = null }

    private val regs = mutableListOf<Reg>()
    private val queue = ArrayDeque<() -> Unit>()
    private var delivering = false

    /** Registers and delivers the current state at once. */
    fun add(key: Any, state: () -> Any?, deliver: (Any?) -> Unit) {
        val r = Reg(key, state, deliver)
        r.last = state()
        regs.add(r)
        enqueue(r, r.last)
        // The first state is delivered synchronously, inside this call and on the calling thread;
        // Firebase on Android delivers listener events later, on the main thread by default.
        drain()
    }

    fun remove(key: Any) { regs.removeAll { it.key == key } }

    /** Delivers to every listener whose state differs from what it saw last. */
    fun changed() {
        for (r in regs.toList()) {
            val s = r.state()
            if (s != r.last) { r.last = s; enqueue(r, s) }
        }
        drain()
    }

    fun clear() { regs.clear(); queue.clear() }

    private fun enqueue(r: Reg, s: Any?) { queue.add { if (r in regs) r.deliver(s) } }

    // A write made inside a callback is delivered after that callback returns, keeping the order.
    private fun drain() {
        if (delivering) return
        delivering = true
        try { while (true) (queue.removeFirstOrNull() ?: break)() } finally { delivering = false }
    }
}
