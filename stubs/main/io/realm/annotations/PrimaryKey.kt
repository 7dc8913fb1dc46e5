// Stand-in for Realm's io.realm.annotations.PrimaryKey (Realm's native core loads only on Android devices).
package io.realm.annotations

/**
 * Marks the field whose value identifies a stored object; the stand-in store reads it by reflection.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
