package cymenia

import java.util.Observer

class BadgeConfigNotifier(
    badgeConfigObserver: Observer
) {
    private var badgeConfig = BadgeConfig()

    init {
        badgeConfig.addObserver(badgeConfigObserver)
    }
}
