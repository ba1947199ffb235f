// Stand-in for Google Play services' com.google.android.gms.tasks.Task (play-services-tasks):
// Google Play services can't run here. A task is already settled when it is handed out, and each
// listener added runs at once if the outcome is its kind.
package com.google.android.gms.tasks

class Task<T> internal constructor(private val result: T?, private val failure: Exception?) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (failure == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        failure?.let { listener.onFailure(it) }
        return this
    }

    /** A settled task is never cancelled. */
    fun addOnCanceledListener(listener: OnCanceledListener): Task<T> = this

    companion object {
        fun <T> succeeded(result: T): Task<T> = Task(result, null)
        fun <T> failed(failure: Exception): Task<T> = Task(null, failure)
    }
}

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(failure: Exception) }

fun interface OnCanceledListener { fun onCanceled() }
