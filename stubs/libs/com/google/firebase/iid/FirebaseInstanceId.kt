// Stand-in for Firebase Instance ID (no Google servers here): a random token made once per install,
// kept in the app's SharedPreferences until deleteInstanceId().
package com.google.firebase.iid

import android.app.ActivityThread
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {
    // Looked up on each use: under Robolectric every test has a new Application.
    private val prefs
        get() = ActivityThread.currentApplication().getSharedPreferences("firebase_iid", Context.MODE_PRIVATE)

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(InstanceIdResult(token()))

    @Synchronized
    private fun token(): String = prefs.getString(TOKEN, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(TOKEN, it).commit() }

    @Synchronized
    fun deleteInstanceId() {
        prefs.edit().remove(TOKEN).commit()
    }

    companion object {
        private const val TOKEN = "token"
        private val shared = FirebaseInstanceId()

        fun getInstance() = shared
    }
}
