// Stands in for Google Play services' com.google.android.gms.tasks.Task (an Android library, not on Maven
// Central): only the members PushWake calls. No Task is ever made, since the Firebase stand-ins never start.
package com.google.android.gms.tasks

abstract class Task<T> {
    abstract val isSuccessful: Boolean

    abstract fun addOnSuccessListener(listener: (T) -> Unit): Task<T>

    abstract fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T>
}
