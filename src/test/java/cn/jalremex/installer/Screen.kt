/*
 * Builds InstallerActivity under Robolectric and acts on what lies on top, the last showing dialog
 * or else the activity. Reading, tapping and asserting all walk the visible view tree. Every tap
 * ends in settle, which pumps the main looper until the activity's busy flag clears.
 */
package cn.jalremex.installer

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Uses InstallerActivity as a person would: reads the screen, taps labels, types the address. */
internal class Screen {
  val activity: InstallerActivity = Robolectric.buildActivity(InstallerActivity::class.java).setup().get()

  // The open dialog lies over the activity, so it is the part a person sees and taps.
  private fun dialog() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

  private fun root(): View = dialog()?.window?.decorView ?: activity.window.decorView

  /**
   * Depth first in child order; a hidden group drops its whole subtree, and hidden leaves are
   * dropped too.
   */
  private fun views(view: View = root()): List<View> =
    if (view !is ViewGroup || !view.isShown) listOf(view).filter { it.isShown }
    else listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }

  /** The visible texts and, for each image, the name of the resource it shows. */
  fun texts(): List<String> = views().mapNotNull { view ->
    when {
      view is TextView -> view.text.toString().takeIf { it.isNotEmpty() }
      view is ImageView && view.drawable != null ->
        "[" + activity.resources.getResourceEntryName(shadowOf(view.drawable).createdFromResId) + "]"
      else -> null
    }
  }

  fun shows(vararg texts: String) = texts.forEach {
    // Matches by substring, so a label counts when it is part of a longer text.
    assertTrue("$it in ${texts()}", texts().any { text -> it in text })
  }

  fun tap(label: String) {
    val dialog = dialog() as? AlertDialog
    val items = dialog?.listView?.adapter
    // An AlertDialog's list items are checked first by exact text; otherwise the first visible
    // TextView with exactly that text is clicked, failing with the current texts if there is none.
    val item = (0 until (items?.count ?: 0)).firstOrNull { items!!.getItem(it).toString() == label }
    if (item != null) shadowOf(dialog).clickOnItem(item)
    else checkNotNull(views().firstOrNull { it is TextView && it.text.toString() == label }) {
      "$label is not on the screen: ${texts()}"
    }.performClick()
    settle()
  }

  fun type(text: String) {
    // Always types into the activity's field, even under a dialog, and fails unless there is
    // exactly one.
    views(activity.window.decorView).filterIsInstance<EditText>().single().setText(text)
  }

  /** Lets the running job finish, moving the app's clock on while the worker thread works. */
  fun settle() {
    val busy = InstallerActivity::class.java.getDeclaredField("busy").apply { isAccessible = true }
    val deadline = System.nanoTime() + Duration.ofMinutes(3).toNanos()
    do {
      // Each pass moves the looper clock 100 ms and sleeps 10 ms of real time so the worker can
      // progress; it stops once busy clears or after three minutes, then runs what is left.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      Thread.sleep(10)
    } while (busy.getBoolean(activity) && System.nanoTime() < deadline)
    shadowOf(Looper.getMainLooper()).idle()
  }
}
