package app.executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/**
 * Runs the SDK's work: [execute] on a background thread (network, cache look-ups, listener
 * notices), [submit] on the main thread (views, WebViews, activities).
 */
class TaskExecutor private constructor() {
    private val io: ExecutorService = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    fun execute(task: () -> Unit) {
        io.execute(task)
    }

    /**
     * Runs the block on the main thread, at once when called from it, and returns its future.
     */
    fun submit(block: () -> Unit): Future<Unit> {
        val task = FutureTask(Callable { block() })
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else main.post(task)
        return task
    }

    /**
     * Runs the job on the given thread, then hands its result to the callback on the main thread.
     */
    fun <T> runAsync(threadType: ThreadType, job: Callable<T>, callback: (T) -> Unit) {
        val task = { job.call().let { result -> submit { callback(result) } } }
        when (threadType) {
            ThreadType.MAIN -> submit { task() }
            ThreadType.IO -> execute { task() }
        }
    }

    companion object {
        private val instance by lazy { TaskExecutor() }

        fun instance(): TaskExecutor = instance
    }
}
