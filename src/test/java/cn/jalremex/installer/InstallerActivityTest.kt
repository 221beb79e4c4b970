/*
 * Drives InstallerActivity through Screen and checks the first screen, the two guide dialogs, the
 * ADB question asked before a search, and that connecting rejects an unusable address. Each test
 * builds a fresh Screen, and with it a new activity.
 */
package cn.jalremex.installer

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstallerActivityTest {
  private var screen = Screen()

  @Test
  fun opensTheFirstScreen() {
    assertEquals(
      listOf("[brand_icon]", "装机助手", "!", "务必先开启电视的 ADB 调试"), screen.texts().take(4))
    screen.shows("查看各品牌开启方法 ›", "发现电视", "[setup_tv]", "搜索电视", "手动连接", "如何查看 IP ›", "连接电视")
  }

  @Test
  fun showsTheAdbGuide() {
    screen.tap("查看各品牌开启方法 ›")
    screen.shows("开启电视的 ADB 调试", "连续点「版本号」7 次", "小米电视", "创维电视", "知道了")
  }

  @Test
  fun showsTheIpGuide() {
    screen.tap("如何查看 IP ›")
    screen.shows("查看电视的 IP 地址", "点进去看「IP 地址」或「IPv4 地址」", "知道了")
  }

  @Test
  fun confirmsAdbBeforeTheActionDirectlyOrThroughTheGuide() {
    // The search goes to this address, where this test starts no TV, so both passes end with none
    // found; the finally block clears the property for later tests.
    System.setProperty("installer.ssdp", "127.0.0.9")
    try {
      screen.tap("搜索电视")
      screen.shows("电视已开启 ADB 调试？")
      screen.tap("已开启，继续")
      screen.shows("未发现电视")
      screen.tap("搜索电视")
      screen.tap("怎么开启")
      screen.shows("开启电视的 ADB 调试", "关闭")
      screen.tap("已开启，继续")
      screen.shows("未发现电视")
    } finally {
      System.clearProperty("installer.ssdp")
    }
  }

  @Test
  fun refusesAnEmptyOrNonLocalAddress() {
    listOf("", "8.8.8.8").forEach {
      screen = Screen()
      screen.type(it)
      screen.tap("连接电视")
      screen.shows("请填写电视 IP 地址，例如 192.168.1.20", "搜索电视")
    }
  }
}
