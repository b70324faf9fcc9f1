// Stands in for Firebase Cloud Messaging (com.google.firebase.messaging, an Android library): behaves as a
// Firebase that was never configured, so getInstance() throws and PushWake stays quietly off.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task

abstract class FirebaseMessaging private constructor() {
    abstract val token: Task<String>

    abstract fun deleteToken(): Task<Void>

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging =
            throw IllegalStateException("Default FirebaseApp is not initialized in this process")
    }
}
