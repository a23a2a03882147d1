package cymenia

import java.util.Observer

class BadgeConfigNotifier(
    badgeConfigObserver: Observer
) {
    private var badgeConfig = BadgeConfig()

    init {
        badgeConfig.addObserver(badgeConfigObserver)
    }

    /** Where the collapsed badge sits; setting it restyles the badges shown. */
    var position: WidgetPosition
        get() = badgeConfig.position
        set(value) {
            badgeConfig.position = value
        }
}
