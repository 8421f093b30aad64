/*
 * Names the thread on which TaskExecutor.runAsync runs a job.
 */
package app.executor

enum class ThreadType {
    MAIN,
    IO
}
