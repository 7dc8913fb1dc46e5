// Stand-in for the Realm database (io.realm): Realm's native core loads only on Android devices, so
// objects are kept in memory, one store per process and data folder, keyed by their @PrimaryKey field.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import rx.Observable
import rx.subjects.PublishSubject
import java.lang.reflect.Field

abstract class RealmObject

enum class Sort { ASCENDING, DESCENDING }

class Realm private constructor(private val store: Store) {

    /**
     * The stored objects by class and primary key. Every access holds the store's lock, so the data
     * service's thread can write while another thread reads. commits tells of each committed class.
     */
    internal class Store {
        val objects = HashMap<Class<*>, LinkedHashMap<Any?, RealmObject>>()
        val commits = PublishSubject.create<Class<*>>().toSerialized()
    }

    private var pending: MutableList<RealmObject>? = null
    private var closed = false

    companion object {
        private var folder: String? = null
        private var store: Store? = null

        /**
         * As the real library keeps its file in the app's files folder, a new folder (a new app
         * install) starts an empty store, and the same folder keeps the one it has.
         */
        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            val path = context.filesDir.absolutePath
            if (path != folder) {
                folder = path
                store = Store()
            }
        }

        @JvmStatic
        @Synchronized
        fun getDefaultInstance(): Realm =
                Realm(store ?: throw IllegalStateException("Call Realm.init(Context) before getDefaultInstance()"))

        internal fun field(clazz: Class<*>, name: String): Field {
            var c: Class<*>? = clazz
            while (c != null) {
                c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it }
                c = c.superclass
            }
            throw IllegalArgumentException("Field '$name' not found in ${clazz.name}")
        }

        internal fun read(obj: Any, name: String): Any? = field(obj.javaClass, name).get(obj)
    }

    fun beginTransaction() {
        check(!closed) { "This Realm instance has already been closed" }
        pending = mutableListOf()
    }

    /** Ends this instance's use; the stored objects stay for the other instances. */
    fun close() {
        closed = true
        pending = null
    }

    /**
     * Keeps the object until commitTransaction, which replaces any stored object of its class that
     * has the same primary key value.
     */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E {
        (pending ?: throw IllegalStateException("Not in a write transaction")).add(obj)
        return obj
    }

    fun commitTransaction() {
        val written = pending ?: throw IllegalStateException("Not in a write transaction")
        pending = null
        synchronized(store) {
            written.forEach { obj ->
                val key = obj.javaClass.let { c -> generateSequence<Class<*>>(c) { it.superclass }
                        .flatMap { it.declaredFields.asSequence() }
                        .first { it.isAnnotationPresent(PrimaryKey::class.java) }.name }
                store.objects.getOrPut(obj.javaClass) { LinkedHashMap() }[read(obj, key)] = obj
            }
        }
        written.map { it.javaClass }.distinct().forEach { store.commits.onNext(it) }
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(store, clazz)
}

class RealmQuery<E : RealmObject> internal constructor(private val store: Realm.Store, internal val clazz: Class<E>) {
    private val conditions = mutableListOf<(Any) -> Boolean>()

    private fun condition(fieldName: String, test: (Any?) -> Boolean): RealmQuery<E> {
        Realm.field(clazz, fieldName)
        conditions.add { test(Realm.read(it, fieldName)) }
        return this
    }

    fun greaterThan(fieldName: String, value: Int) = condition(fieldName) { (it as Number).toInt() > value }
    fun lessThan(fieldName: String, value: Int) = condition(fieldName) { (it as Number).toInt() < value }
    fun equalTo(fieldName: String, value: Int) = condition(fieldName) { (it as Number).toInt() == value }

    internal fun matches(): List<E> {
        val all = synchronized(store) { store.objects[clazz]?.values?.toList() ?: emptyList() }
        return all.filter { obj -> conditions.all { it(obj) } }.map { clazz.cast(it) }
    }

    internal fun changes(): Observable<Class<*>> = store.commits.filter { it == clazz }

    fun findAllSortedAsync(fieldName: String, sort: Sort): RealmResults<E> {
        Realm.field(clazz, fieldName)
        return RealmResults(this, fieldName, sort)
    }

    fun sum(fieldName: String): Number = matches().sumOf { (Realm.read(it, fieldName) as Number).toDouble() }
}

/**
 * The query's matches, sorted, as read when the results were made. asObservable() emits them at
 * once, and fresh results after every commit that touches the queried class.
 */
class RealmResults<E : RealmObject> internal constructor(private val query: RealmQuery<E>, private val fieldName: String, private val sort: Sort) : AbstractList<E>() {
    @Suppress("UNCHECKED_CAST")
    private val items: List<E> = query.matches().sortedWith(Comparator { a, b ->
        val order = compareValues(Realm.read(a, fieldName) as Comparable<Any>?, Realm.read(b, fieldName) as Comparable<Any>?)
        if (sort == Sort.ASCENDING) order else -order
    })

    override val size: Int get() = items.size
    override fun get(index: Int): E = items[index]

    fun asObservable(): Observable<RealmResults<E>> =
            Observable.merge(query.changes(), Observable.just<Class<*>>(query.clazz)).map { RealmResults(query, fieldName, sort) }
}
