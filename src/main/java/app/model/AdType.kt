package app.model

import app.banner.common.AdFormat

/**
 * The state a full-screen ad's view is in: its main creative, the end card, the install prompt, or
 * none yet.
 */
sealed class AdType

/** The main creative of the given format. */
data class MraidAdType(val format: AdFormat) : AdType()

/** The end card after a video. */
object VastAdType : AdType()

/** The install prompt. */
object RewardAdType : AdType()

object UnknownAdType : AdType()
