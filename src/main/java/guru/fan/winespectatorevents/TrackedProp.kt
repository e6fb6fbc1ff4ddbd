package guru.fan.winespectatorevents

/**
 * A view manager property that remembers whether it has been set since its
 * change was last consumed by [useChanged].
 */
class TrackedProp<T>(value: T) {
  var changed: Boolean = false

  var value: T = value

  fun set(value: T) {
    this.value = value
    changed = true
  }

  fun useChanged(block: (value: T) -> Unit) {
    if (changed) block(value)
    // Cleared even when unchanged, so each set is consumed by at most one call.
    changed = false
  }
}
