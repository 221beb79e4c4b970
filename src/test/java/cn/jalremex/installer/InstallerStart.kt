/*
 * Prints the activity's visible texts, then each step followed by the texts it leads to.
 */
package cn.jalremex.installer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: opens InstallerActivity under Robolectric and prints what its screen shows. The
 * property installer.taps lists labels to tap in turn, split by `|`; `=text` types the address.
 */
@RunWith(RobolectricTestRunner::class)
class InstallerStart {
  @Test
  fun start() {
    val screen = Screen()
    println(screen.texts().joinToString("\n"))
    // Empty pieces are dropped, so an unset property or a trailing | runs no step.
    System.getProperty("installer.taps").orEmpty().split('|').filter { it.isNotEmpty() }.forEach {
      if (it.startsWith("=")) screen.type(it.drop(1)) else screen.tap(it)
      println("\n» $it\n" + screen.texts().joinToString("\n"))
    }
  }
}
