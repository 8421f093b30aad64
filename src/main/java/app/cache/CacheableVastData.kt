package app.cache

/**
 * A page of a full-screen ad kept as a file: the install prompt shown after the ad.
 */
data class CacheableVastData(val path: String)
