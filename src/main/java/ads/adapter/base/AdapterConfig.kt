package ads.adapter.base

/**
 * The settings of an ad network's adapter, as the SDK hands them to onConfigUpdated.
 */
interface AdapterConfig
