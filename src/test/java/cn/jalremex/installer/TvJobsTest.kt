/*
 * Runs each TV job through the screen against TVs served by stubs/fake_tv.py, one listening
 * address per spec. The script and any HTTP server run as child processes writing to tvLog, which
 * tests also read to see which commands the TVs received. stop ends them and clears the properties
 * the tests set.
 */
package cn.jalremex.installer

import android.content.Intent
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Every TV job from the screen, against the stand-in TV of stubs/fake_tv.py. */
@RunWith(RobolectricTestRunner::class)
class TvJobsTest {
  private val processes = mutableListOf<Process>()
  private val tvLog = File.createTempFile("fake-tv", ".log")
  private lateinit var screen: Screen

  // Starts a stand-in, its output appended to tvLog, and waits at most 10 s until it is ready.
  private fun start(vararg command: String, ready: () -> Boolean) {
    // Output and errors both go to tvLog, appended so several processes can share it.
    processes += ProcessBuilder(*command).redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.appendTo(tvLog)).start()
    val deadline = System.currentTimeMillis() + 10_000
    while (!ready()) {
      check(System.currentTimeMillis() < deadline) { tvLog.readText() }
      Thread.sleep(20)
    }
  }

  private fun tvs(vararg specs: String) {
    // Ready means the script has written ready to the log.
    start("python3", "stubs/fake_tv.py", *specs) { "ready" in tvLog.readText() }
    screen = Screen()
  }

  private fun connect(address: String) {
    screen.type(address)
    screen.tap("连接电视")
    // Connecting always asks to confirm ADB first, so that answer is tapped.
    screen.tap("已开启，继续")
  }

  @After
  fun stop() {
    // waitFor makes sure each process has ended before the next test starts TVs on the same
    // addresses.
    processes.forEach { it.destroy(); it.waitFor() }
    System.clearProperty("installer.ssdp")
    System.clearProperty("installer.releases")
  }

  @Test
  fun searchListsTheTvsAndPickingOneConnects() {
    tvs("127.0.0.2,model=Bedroom TV", "127.0.0.3,model=Living Room TV")
    System.setProperty("installer.ssdp", "127.0.0.2")
    screen.tap("搜索电视")
    screen.tap("已开启，继续")
    screen.shows("选择要连接的电视", "127.0.0.2", "127.0.0.3")
    screen.tap("127.0.0.3")
    screen.shows("当前电视", "Living Room TV", "127.0.0.3")
  }

  @Test
  fun connectingShowsTheTvAndRefusesOthers() {
    tvs("127.0.0.2,model=Bedroom TV", "127.0.0.3,notv")
    connect("127.0.0.2")
    screen.shows("当前电视", "Bedroom TV", "127.0.0.2", "电视应用", "待安装", "安装并配置权限")
    screen.tap("断开连接")
    connect("127.0.0.3")
    screen.shows("操作未完成，请确认网络调试已开启。\n所选设备未报告电视特性", "搜索电视")
    connect("127.0.0.9")
    screen.shows("操作未完成，请确认网络调试已开启。\nConnection refused", "搜索电视")
  }

  @Test
  fun installsTheAppAndTurnsOnItsPermissions() {
    tvs("127.0.0.2")
    connect("127.0.0.2")
    screen.tap("安装并配置权限")
    screen.shows("所需权限已全部开启。", "已安装 · 签名已核验", "已授权 · 系统已绑定", "发送通知")
    assertFalse("未开启" in screen.texts())
    // The log must show a push into /data/local/tmp with a non-zero byte count, so the APK really
    // was sent.
    assertTrue(tvLog.readText().contains(Regex("sync SEND /data/local/tmp/\\S+ \\([1-9][0-9]* bytes\\)")))
  }

  @Test
  fun refusesAnAppSignedWithAnotherKey() {
    tvs("127.0.0.2,installed=target/tv/other-signed.apk")
    connect("127.0.0.2")
    screen.shows("已安装应用的签名与此助手不同，请使用配套版本", "搜索电视")
    // The log must show the installed APK was pulled from /data/app before the signature refusal.
    assertTrue("sync RECV /data/app/" in tvLog.readText())
  }

  @Test
  fun checksAndGrantsMissingPermissions() {
    tvs("127.0.0.2,installed=target/assets/screenlearn-tv.apk",
      "127.0.0.3,installed=target/assets/screenlearn-tv.apk,sdk=30,refuse")
    connect("127.0.0.2")
    screen.shows("开启缺少的权限？", "悬浮窗、开机恢复、发送通知")
    screen.tap("暂不开启")
    assertEquals(listOf("悬浮窗", "未开启", "开机恢复", "未授权", "发送通知", "未开启"),
      screen.texts().dropWhile { it != "悬浮窗" }.take(6))
    screen.tap("重新检查权限")
    screen.tap("开启权限")
    screen.shows("所需权限已全部开启。", "已授权 · 系统已绑定")
    screen.tap("重新检查权限")
    screen.shows("所需权限已全部开启。")
    screen.tap("断开连接")
    connect("127.0.0.3")
    screen.tap("开启权限")
    screen.shows("部分权限仍未开启", "未授权")
    assertFalse("发送通知" in screen.texts())
  }

  @Test
  fun opensTheTvApp() {
    tvs("127.0.0.2,installed=target/assets/screenlearn-tv.apk")
    connect("127.0.0.2")
    screen.tap("暂不开启")
    screen.tap("打开电视应用")
    screen.shows("已发送启动请求")
    assertTrue("am start -n cn.jalremex.tv/.MainActivity -> 0" in tvLog.readText())
  }

  @Test
  fun checksForAnUpdateWithAndWithoutTheReleaseSite() {
    tvs("127.0.0.2,installed=target/assets/screenlearn-tv.apk")
    // Binding port 0 yields a free port, which is closed again, so the first check finds nothing
    // listening there.
    val port = ServerSocket(0).use { it.localPort }
    System.setProperty("installer.releases", "http://127.0.0.1:$port/")
    connect("127.0.0.2")
    screen.tap("暂不开启")
    screen.tap("检查电视版更新")
    screen.shows("电视上：1.2.0（3）", "助手内置：1.2.0（3）", "官网最新：暂时无法读取")
    screen.tap("关闭")
    // Then stubs/releases is served on that same port, ready once a socket connects.
    start("python3", "-m", "http.server", "--bind", "127.0.0.1", "--directory", "stubs/releases", "$port") {
      runCatching { Socket("127.0.0.1", port).close() }.isSuccess
    }
    screen.tap("检查电视版更新")
    screen.shows("电视上：1.2.0（3）", "官网最新：1.3.0（4）", "官网有更新的电视版")
    screen.tap("版本发布页")
    // The release page button starts a VIEW intent, read from the shadow rather than opened.
    val page = shadowOf(screen.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW to "https://www.vendor.example/releases/", page.action to page.dataString)
  }

  @Test
  fun disconnectKeepsTheTypedAddress() {
    tvs("127.0.0.2")
    connect("127.0.0.2")
    screen.tap("断开连接")
    screen.shows("已断开。", "搜索电视", "127.0.0.2")
  }

  @Test
  fun connectsToThisTv() {
    tvs("127.0.0.1,model=This TV")
    // Calls TvSession directly, outside the screen, with the TV on loopback, and use closes the
    // session.
    TvSession(RuntimeEnvironment.getApplication()).use {
      assertEquals("This TV", it.connectThisTv())
    }
  }
}
