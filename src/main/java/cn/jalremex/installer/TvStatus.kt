/*
 * Holds what a TV reports about the TV app and works out from it which permissions still need
 * granting.
 */
package cn.jalremex.installer

internal enum class TvPermission { OVERLAY, RECOVERY, NOTIFICATIONS }

internal data class TvVersion(val code: Long, val name: String)

/**
 * What a TV reports about the TV app. `TvStatus(false)` is a TV without the app;
 * androidNotifications is null when the TV has no notification grant (below SDK 33).
 */
internal data class TvStatus(
  val installed: Boolean,
  val overlay: Boolean = false,
  val recovery: Boolean = false,
  val bound: Boolean = false,
  val androidNotifications: Boolean? = null,
) {
  /**
   * The order is always overlay, recovery, notifications, and a null androidNotifications adds
   * nothing, so only an explicit false counts as missing.
   */
  fun missingPermissions(): List<TvPermission> = listOfNotNull(
    TvPermission.OVERLAY.takeUnless { overlay },
    TvPermission.RECOVERY.takeUnless { recovery },
    TvPermission.NOTIFICATIONS.takeIf { androidNotifications == false })
}
