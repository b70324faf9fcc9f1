package app.dorvavio.android.push

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Resumes [c] with whether the task succeeded. */
internal class ResumeOnComplete(
    private val c: CancellableContinuation<Boolean>
) : (Task<*>) -> Unit {
    override fun invoke(task: Task<*>) {
        c.resume(task.isSuccessful)
    }
}
