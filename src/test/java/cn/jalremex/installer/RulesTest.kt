/*
 * Plain JUnit tests of the parsing and message rules: address checking, reading permissions,
 * notification grants and the installed version from shell output, the missing permission list and
 * the update text. Each test feeds literal text or values and asserts the result.
 */
package cn.jalremex.installer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
  @Test
  fun localAddressTakesOnlyHomeNetworkIpv4() {
    // Surrounding spaces are trimmed and leading zeros dropped, so 001 becomes 1.
    assertEquals("192.168.1.20", localAddress(" 192.168.001.20 "))
    // Accepted: the 10, 172.16 to 172.31 and 192.168 ranges, link-local 169.254 and loopback.
    listOf("10.0.0.8", "172.16.0.1", "172.31.255.254", "169.254.3.4", "127.0.0.1")
      .forEach { assertEquals(it, localAddress(it)) }
    // Rejected: empty, public, just outside a private range, three or five octets, an octet over
    // 255, and a host name.
    listOf("", "8.8.8.8", "172.32.0.1", "192.169.1.1", "192.168.1", "192.168.1.256", "tv.local", "192.168.1.2.3")
      .forEach { assertThrows(it, IllegalArgumentException::class.java) { localAddress(it) } }
  }

  @Test
  fun readPermissionsReadsAppopsListenersAndServices() {
    // Inputs in turn are app-ops output, the enabled listener list and running services; the
    // overlay allow, the listener component and its ServiceRecord each set one flag.
    val on = readPermissions(
      "SYSTEM_ALERT_WINDOW: allow; time=+1m2s ago",
      "com.android.tv.settings/.TvNotificationListener:cn.jalremex.tv/cn.jalremex.tv.RecoveryListener",
      "ACTIVITY MANAGER SERVICES (dumpsys activity services)\n  User 0 active services:\n" +
        "  * ServiceRecord{5c1d2e7 u0 cn.jalremex.tv/.RecoveryListener}\n")
    assertEquals(TvStatus(true, overlay = true, recovery = true, bound = true), on)
    assertTrue(readPermissions("No operations.", "cn.jalremex.tv/.RecoveryListener", "  (nothing)").recovery)
    val off = readPermissions("SYSTEM_ALERT_WINDOW: default", "null",
      "ACTIVITY MANAGER SERVICES (dumpsys activity services)\n  (nothing)")
    assertEquals(TvStatus(true), off)
    // A package name that only starts with the TV app's name does not match.
    assertFalse(readPermissions("No operations.", "cn.jalremex.tvx/.RecoveryListener", "").recovery)
  }

  @Test
  fun notificationGrantCountsOnlyTheGivenUser() {
    // One package holds a denied grant for user 0 and an allowed one for user 10, so each user
    // must be read from its own block.
    val dumpsys = """
      Packages:
        Package [cn.jalremex.tv] (4c1f2e9):
          versionCode=3 minSdk=21 targetSdk=34
          User 0: ceDataInode=4211 installed=true hidden=false suspended=false
            runtime permissions:
              android.permission.POST_NOTIFICATIONS: granted=false, flags=[ USER_SENSITIVE_WHEN_GRANTED ]
          User 10: ceDataInode=5120 installed=true hidden=false suspended=false
            runtime permissions:
              android.permission.POST_NOTIFICATIONS: granted=true, flags=[ USER_SENSITIVE_WHEN_GRANTED ]
    """.trimIndent()
    assertFalse(androidNotificationGrant(dumpsys, 0))
    assertTrue(androidNotificationGrant(dumpsys, 10))
  }

  @Test
  fun installedVersionReadsDumpsysLines() {
    assertEquals(TvVersion(3, "1.2.0"),
      installedVersion("    versionCode=3 minSdk=21 targetSdk=34\n    versionName=1.2.0"))
    assertThrows(IllegalStateException::class.java) { installedVersion("Unable to find package") }
  }

  @Test
  fun missingPermissionsSkipANotificationGrantTheTvLacks() {
    assertEquals(listOf(TvPermission.OVERLAY, TvPermission.RECOVERY), TvStatus(true).missingPermissions())
    assertEquals(listOf(TvPermission.NOTIFICATIONS),
      TvStatus(true, true, true, false, androidNotifications = false).missingPermissions())
    assertEquals(emptyList<TvPermission>(),
      TvStatus(true, true, true, true, androidNotifications = true).missingPermissions())
  }

  @Test
  fun updateMessageComparesVersionCodes() {
    // Arguments are on the TV, built in and on the site: a newer site code, a newer built-in code,
    // an unreadable site, and otherwise up to date each give their own ending.
    val old = TvVersion(3, "1.2.0")
    val new = TvVersion(4, "1.3.0")
    assertTrue(tvUpdateMessage(old, old, new).let { "官网最新：1.3.0（4）" in it && it.endsWith("官网有更新的电视版，可在版本发布页获取新版助手。") })
    assertTrue(tvUpdateMessage(old, new, new).endsWith("助手内置的电视版比电视上的新。"))
    assertTrue(tvUpdateMessage(new, old, null).let { "官网最新：暂时无法读取" in it && it.endsWith("官网版本暂时无法确认。") })
    assertTrue(tvUpdateMessage(new, old, old).endsWith("电视上已是最新版本。"))
  }
}
