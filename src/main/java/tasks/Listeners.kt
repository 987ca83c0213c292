package tasks

/** Told when a task completes. */
interface CompleteListener {
    fun onComplete(task: CompletedTask)
}

/** Told a task's result. */
interface ResultListener {
    fun onResult(result: Any?)
}

/** Told a task's failure. */
interface ErrorListener {
    fun onError(error: Exception)
}

/** A task that has completed, with or without success. */
interface CompletedTask {
    fun succeeded(): Boolean
    fun result(): Any?
}
