package optin.privacy.ui

/**
 * Holds the user's privacy choice for the SDK's ads.
 */
class PrivacyManager
