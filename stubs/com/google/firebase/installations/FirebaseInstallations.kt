// Stands in for Firebase Installations (com.google.firebase.installations, an Android library): behaves as a
// Firebase that was never configured, so getInstance() throws.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task

abstract class FirebaseInstallations private constructor() {
    abstract fun delete(): Task<Void>

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseInstallations =
            throw IllegalStateException("Default FirebaseApp is not initialized in this process")
    }
}
