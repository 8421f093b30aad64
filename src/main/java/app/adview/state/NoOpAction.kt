package app.adview.state

/**
 * Default no-op `onProcessing` callback for [AdViewModel.handleClick].
 */
val NoOpAction: () -> Unit = {}
