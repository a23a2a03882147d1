/*
 * Publishes badge position changes to registered observers.
 */
package cymenia

import java.util.Observable

/**
 * The badge's look. Each change notifies the observers, which apply it to the badges shown.
 */
class BadgeConfig : Observable() {
    var position: WidgetPosition = WidgetPosition.LeftBottomPosition
        set(value) {
            field = value
            // Observable notifies only after setChanged, and it notifies even when the value is
            // unchanged.
            setChanged()
            notifyObservers()
        }
}
