/*
 * Adapts a Play services task completion callback so it resumes a suspended coroutine with a
 * success flag.
 */
package app.dorvavio.android.push

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Resumes [continuation] with whether the task succeeded. */
internal class ResumeOnComplete(
    private val continuation: CancellableContinuation<Boolean>
) : (Task<*>) -> Unit {
    override fun invoke(task: Task<*>) {
        // Failed or cancelled tasks resume with false rather than throwing.
        continuation.resume(task.isSuccessful)
    }
}
