/*
 * Runs a phone-side assistant that finds a TV on the local network, connects to it through a
 * TvSession, and reports or sets up the TV app's install state and permissions. Every view is
 * built in code. onCreate draws the connect screen via disconnected(), and render() replaces it
 * once a TvStatus arrives. All network and TvSession work goes through runJob, which runs one task
 * at a time on the worker thread under a watchdog. runJob shares the busy flag, the waiting dialog
 * and the volatile session with the UI code. Results come back on the UI thread to callbacks such
 * as checked or showPermissionResult, and any failure returns the user to the connect screen.
 */
package cn.jalremex.installer

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The screen state below is read and written on the UI thread, except session and model, which the
 * worker thread also sets during connectTo.
 */
class InstallerActivity : Activity() {
    /**
     * Runs every runJob task. The busy flag stops a second job from being queued before the first
     * finishes.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Only schedules the runJob watchdog that closes the session when a task overruns.
     */
    private val clock = Executors.newSingleThreadScheduledExecutor()
    private lateinit var body: LinearLayout
    private lateinit var result: TextView
    private lateinit var actions: LinearLayout
    /**
     * The modal progress dialog from showWait. It is non-null only while a job started with a wait
     * title is running.
     */
    private var waiting: AlertDialog? = null
    /**
     * Set by runJob before a task starts and cleared on the UI thread after it ends. Button clicks
     * and new runJob calls are ignored while it is true.
     */
    private var busy = false
    /**
     * Volatile because it is assigned on the worker thread in connectTo and closed from the clock
     * thread, the UI thread and onDestroy.
     */
    @Volatile private var session: TvSession? = null
    /**
     * Text returned by TvSession.connect, shown as the heading of the connected card.
     */
    private var model = ""
    /**
     * The normalized host last passed to connectTo, shown under the model name.
     */
    private var target = ""
    /**
     * The manual IP field. It is recreated on every disconnected() call, which carries the typed
     * text over to the new field.
     */
    private var address: EditText? = null
    private val ink = Color.rgb(43, 39, 34)
    private val muted = Color.rgb(108, 96, 85)
    private val wash = Color.rgb(253, 245, 234)
    private val line = Color.rgb(229, 215, 197)
    private val orange = Color.rgb(169, 73, 26)
    private val green = Color.rgb(55, 113, 78)

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 18 at density 2.75
     * gives 49.5 + 0.5 = 50 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The stroke is always 1dp wide, and only the colour comes from the caller.
     */
    private fun shape(color: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
        stroke?.let { setStroke(dp(1), it) }
    }

    private fun margins(top: Int = 0) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(top) }

    /**
     * Adds the TextView to parent immediately and returns it, so callers can still change its
     * padding or layout params afterwards.
     */
    private fun text(parent: LinearLayout, value: String, size: Int, color: Int = ink, bold: Boolean = false) =
        TextView(this).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(color)
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setLineSpacing(dp(2).toFloat(), 1f)
            parent.addView(this)
        }

    /**
     * Appends to actions, so it may only be called after onCreate has created actions. Only
     * wash-coloured cards get the border.
     */
    private fun card(color: Int = Color.WHITE) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = shape(color, 17, if (color == wash) line else null)
        setPadding(dp(18), dp(17), dp(18), dp(17))
        elevation = dp(1).toFloat()
        actions.addView(this, margins(14))
    }

    /**
     * The click guard drops taps while a job is busy, so one button cannot start overlapping work.
     * Primary buttons get the orange gradient, plain ones are transparent with orange text, and
     * others are white with a border.
     */
    private fun button(parent: LinearLayout, title: String, primary: Boolean = false, plain: Boolean = false, action: () -> Unit) =
        Button(this).apply {
            text = title
            isAllCaps = false
            textSize = 16.0f
            letterSpacing = 0.0f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            val normal = if (primary) GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xffef7f42.toInt(), 0xffe26b28.toInt())
            ).apply { cornerRadius = dp(12).toFloat() } else shape(if (plain) Color.TRANSPARENT else Color.WHITE, 12, if (plain) null else line)
            // Without clearing the tint, the theme's button tint would recolour the custom
            // background.
            backgroundTintList = null
            // The ripple draws press feedback over the normal drawable; a null mask lets the
            // content bound the ripple.
            background = RippleDrawable(ColorStateList.valueOf(0x24000000), normal, null)
            setTextColor(if (primary) Color.WHITE else if (plain) orange else ink)
            // Removes the default press elevation animation, which would otherwise lift the flat
            // button.
            stateListAnimator = null
            minHeight = dp(48)
            // minHeight limits the TextView and minimumHeight limits the View, so both are set to
            // guarantee 48dp.
            minimumHeight = dp(48)
            setPadding(dp(12), dp(9), dp(12), dp(9))
            setOnClickListener { if (!busy) action() }
            parent.addView(this, margins(10))
        }

    /**
     * An empty message hides the banner instead of leaving an empty coloured box.
     */
    private fun feedback(message: String) {
        result.text = message
        result.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The order matters: result and actions must exist before disconnected(), because card() adds
     * to actions and feedback() writes to result.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this).apply {
            fitsSystemWindows = true
            isFillViewport = true
        }
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(24))
            // Lets the body take focus, so the requestFocus at the end keeps focus off the address
            // field.
            isFocusableInTouchMode = true
        }
        scroll.addView(body)
        setContentView(scroll)

        LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            body.addView(this)
            ImageView(this@InstallerActivity).apply {
                setImageResource(R.drawable.brand_icon)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }.also { addView(it, LinearLayout.LayoutParams(dp(38), dp(38))) }
            text(this, "装机助手", 24, ink, true).setPadding(dp(10), 0, 0, 0)
        }
        // Sits between the header and the actions. Its polite live region makes screen readers
        // announce each feedback message.
        result = text(body, "", 14, orange).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            background = shape(0xfffbe9d8.toInt(), 10)
            setPadding(dp(14), dp(9), dp(14), dp(9))
            layoutParams = margins(12)
            visibility = View.GONE
        }
        actions = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            body.addView(this)
        }
        disconnected()
        body.requestFocus()
    }

    /**
     * Rebuilds the connect screen and drops any session. It is called from onCreate, from the
     * disconnect button and after any failed job. The typed address is read before removeAllViews
     * discards the old field.
     */
    private fun disconnected() {
        val typedAddress = address?.text?.toString().orEmpty()
        session?.close()
        session = null
        actions.removeAllViews()
        noticeBanner()
        card(wash).apply {
            LinearLayout(this@InstallerActivity).also { row ->
                row.gravity = Gravity.CENTER_VERTICAL
                addView(row)
                LinearLayout(this@InstallerActivity).also { column ->
                    column.orientation = LinearLayout.VERTICAL
                    row.addView(column, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    text(column, "发现电视", 21, ink, true)
                    text(column, "连接电视后，可安装电视版或检查已有应用的权限。", 14, muted)
                        .setPadding(0, dp(5), dp(6), 0)
                }
                ImageView(this@InstallerActivity).apply {
                    setImageResource(R.drawable.setup_tv)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }.also { row.addView(it, LinearLayout.LayoutParams(dp(102), dp(88))) }
            }
            // Search first asks whether ADB debugging is on, and searchTv runs only after
            // confirmation.
            button(this, "搜索电视", true) { confirmAdb { searchTv() } }
        }
        card().apply {
            LinearLayout(this@InstallerActivity).also { row ->
                row.gravity = Gravity.CENTER_VERTICAL
                addView(row)
                text(row, "手动连接", 18, ink, true).layoutParams =
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                text(row, "如何查看 IP ›", 14, orange, true).apply {
                    setPadding(dp(8), dp(6), 0, dp(6))
                    isClickable = true
                    setOnClickListener { showIpGuide() }
                }
            }
            address = EditText(this@InstallerActivity).apply {
                hint = "输入电视 IP 地址"
                setSingleLine(true)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                imeOptions = EditorInfo.IME_ACTION_DONE
                textSize = 17.0f
                setTextColor(ink)
                setHintTextColor(muted)
                background = shape(0xfffbf7f0.toInt(), 10, line)
                setPadding(dp(14), dp(9), dp(14), dp(9))
                minHeight = dp(48)
                setText(typedAddress)
                addView(this, margins(13))
            }
            button(this, "连接电视") {
                // localAddress throws on bad input, and runCatching turns that into null for the
                // hint. A valid value is already normalized before the confirmation dialog.
                val value = runCatching { localAddress(address!!.text.toString()) }.getOrNull()
                if (value == null) feedback("请填写电视 IP 地址，例如 192.168.1.20")
                else confirmAdb { connectTo(value) }
            }
        }
    }

/**
 * Always the first view in actions on the connect screen.
 */
private fun noticeBanner() {
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = shape(0xfffdf1df.toInt(), 17, 0xfff0d9bb.toInt())
        setPadding(dp(18), dp(16), dp(18), dp(15))
        elevation = dp(1).toFloat()
        actions.addView(this, margins(6))
        LinearLayout(this@InstallerActivity).also { heading ->
            heading.gravity = Gravity.CENTER_VERTICAL
            addView(heading)
            TextView(this@InstallerActivity).apply {
                text = "!"
                textSize = 13f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                // A 99dp corner radius on a 20dp box makes the badge a circle.
                background = shape(orange, 99)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }.also { heading.addView(it, LinearLayout.LayoutParams(dp(20), dp(20))) }
            text(heading, "务必先开启电视的 ADB 调试", 16, ink, true)
                .setPadding(dp(9), 0, 0, 0)
        }
        text(this, "手机和电视连同一个 Wi-Fi，并在电视设置中打开 ADB 调试（部分机型叫「USB 调试」）。", 14, muted)
            .setPadding(0, dp(8), 0, 0)
        text(this, "查看各品牌开启方法 ›", 14, orange, true).apply {
            setPadding(0, dp(11), 0, 0)
            isClickable = true
            setOnClickListener { showAdbGuide(null) }
        }
    }
}

/**
 * The "how to enable" path passes ready on, so the guide's own continue button can still start the
 * pending search or connect.
 */
private fun confirmAdb(ready: () -> Unit) {
    AlertDialog.Builder(this)
        .setTitle("电视已开启 ADB 调试？")
        .setMessage("搜索和连接都要靠电视的 ADB 调试。没开启时，助手会一直搜不到设备，也连不上。")
        .setNegativeButton("怎么开启") { _, _ -> showAdbGuide(ready) }
        .setPositiveButton("已开启，继续") { _, _ -> ready() }
        .show()
}

/**
 * content builds into a scrolling body whose height is fixed at 58% of the screen. For example, a
 * 2400px-high screen gives 1392px. With no ready callback there is a single acknowledge button;
 * otherwise there are close and continue buttons, and continue runs ready.
 */
private fun guideDialog(title: String, ready: (() -> Unit)?, content: LinearLayout.() -> Unit) {
    val body = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(22), dp(12), dp(22), dp(8))
        content()
    }
    val panel = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(
            ScrollView(this@InstallerActivity).apply { addView(body) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (resources.displayMetrics.heightPixels * 0.58f).toInt())
        )
        text(this, "不同品牌入口略有差别，可上下滑动查看", 12, muted).apply {
            setPadding(dp(24), dp(6), dp(24), 0)
            gravity = Gravity.END
        }
    }
    val builder = AlertDialog.Builder(this).setTitle(title).setView(panel)
    if (ready == null) builder.setPositiveButton("知道了", null)
    else builder.setNegativeButton("关闭", null)
        .setPositiveButton("已开启，继续") { _, _ -> ready() }
    builder.show()
}

/**
 * Opened with ready from confirmAdb, or with null from the banner link, where it only informs.
 */
private fun showAdbGuide(ready: (() -> Unit)?) {
    guideDialog("开启电视的 ADB 调试", ready) {
        text(this, "打开 ADB 调试后，助手才能发现并连接电视。", 14, muted)
        text(this, "所有品牌都先这样", 13, muted, true).setPadding(0, dp(18), 0, 0)
        dialogStep("1", "设置 → 关于", "有的叫「关于本机」「设备信息」")
        dialogStep("2", "连续点「版本号」7 次", "有的叫「系统版本」「产品型号」，直到提示已进入开发者模式")
        dialogStep("3", "在「开发者选项」里打开「ADB 调试」", "部分机型写作「USB 调试」")
        text(this, "各品牌入口", 13, muted, true).setPadding(0, dp(20), 0, 0)
        dialogBrand("小米电视", "设置 → 关于 → 连点「产品型号」7 次进入开发者模式；再回设置 →「账号与安全」→ 把「ADB 调试」设为「允许」。", "我们在小米电视上实测过；新款系统菜单可能不同，以电视实际菜单为准。")
        dialogBrand("海信电视", "设置 → 系统（或「更多设置」）→ 关于本机 → 连点「版本号」；再进「开发者选项」→ 打开「USB 调试」。", "部分海信电视开启调试后不弹「允许连接」框，同一网络的设备都能连上；装完请回来把调试关掉。")
        dialogBrand("TCL 电视", "设置 → 系统 → 关于 → 连点「版本号」；再进「开发者选项」→ 打开「USB 调试 / ADB 调试」。", "2023 年以后的部分 TCL / 雷鸟新机，开着 ADB 也可能装不进应用，遇到「安装失败」请先联系我们。")
        dialogBrand("创维电视", "设置 → 系统（或「通用」）→ 关于 → 连点「版本号」；再进「开发者选项」→ 打开「USB 调试 / ADB 调试」。", null)
        text(this, "找不到入口，或是其他品牌：搜索「电视型号 + 开发者选项」，以电视实际菜单为准。", 13, muted).setPadding(0, dp(16), 0, dp(6))
    }
}

private fun showIpGuide() {
    guideDialog("查看电视的 IP 地址", null) {
        text(this, "填进「手动连接」的是电视在家庭网络里的地址，一般是 192.168 开头的四段数字。", 14, muted)
        text(this, "所有品牌都先这样", 13, muted, true).setPadding(0, dp(18), 0, 0)
        dialogStep("1", "打开电视 设置 → 网络", "有的叫「网络设置」「网络与连接」")
        dialogStep("2", "选中当前已连接的无线（或有线）网络", "还没联网的话，先让电视连上家里的 Wi-Fi")
        dialogStep("3", "点进去看「IP 地址」或「IPv4 地址」", "四段数字，例如 192.168.1.23")
        text(this, "各品牌入口（菜单名以实际界面为准）", 13, muted, true).setPadding(0, dp(20), 0, 0)
        dialogBrand("小米电视", "我的 → 设置 → 网络设置 → 选已连接的网络 → 点 WiFi 名称 →「网络信息」里看 IP 地址。也可按遥控器「菜单」键 → 当前网络 → IPv4 地址。", null)
        dialogBrand("海信电视", "应用中心 → 我的应用 → 设置 → 网络 → 选已连接的网络 → 右侧「网络信息」→ IP 地址。", null)
        dialogBrand("TCL 电视", "我的 → 设置 → 网络 → 选已连接的无线或有线网络 → 点 WiFi 名称 →「网络信息」里的「IPv4 地址」。", null)
        dialogBrand("创维电视", "应用中心 → 全部设置 → 网络 → 选已连接的网络 →「网络信息」里看 IP；也可按遥控器「呼吧」键 → 设置中心 → 网络 →「可用网络」→ 点已连接的网络。", null)
        text(this, "还是找不到？用浏览器打开路由器管理页（一般是 192.168.1.1 或 192.168.0.1），在「已连接设备」里找电视那一行，后面就是它的 IP。", 13, muted).setPadding(0, dp(16), 0, dp(6))
    }
}

/**
 * Extension on the dialog body, which still uses the activity's margins, shape and text helpers.
 * It draws a numbered badge beside a title and detail column.
 */
private fun LinearLayout.dialogStep(number: String, title: String, detail: String) {
    LinearLayout(context).apply {
        this@dialogStep.addView(this, margins(9))
        TextView(context).apply {
            text = number
            textSize = 12f
            setTextColor(orange)
            gravity = Gravity.CENTER
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            background = shape(0xfffbe9d8.toInt(), 8)
        }.also { addView(it, LinearLayout.LayoutParams(dp(22), dp(22))) }
        LinearLayout(context).also { column ->
            column.orientation = LinearLayout.VERTICAL
            addView(column, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(10) })
            text(column, title, 14, ink, true)
            text(column, detail, 13, muted).setPadding(0, dp(2), 0, 0)
        }
    }
}

/**
 * The note is drawn as a highlighted box only when it is non-null.
 */
private fun LinearLayout.dialogBrand(name: String, path: String, note: String?) {
    LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        this@dialogBrand.addView(this, margins(16))
        text(this, name, 14, ink, true)
        text(this, path, 13, ink).setPadding(0, dp(4), 0, 0)
        note?.let {
            text(this, it, 12, orange).apply {
                background = shape(0xfffdf1df.toInt(), 9, 0xfff0d9bb.toInt())
                setPadding(dp(10), dp(7), dp(10), dp(7))
                layoutParams = margins(8)
            }
        }
    }
}

/**
 * Runs discover() on the worker thread and logs its duration. On the UI thread, an empty result
 * asks for a manual IP. Otherwise a picker fills the field with the chosen address and connects to
 * it, and cancelling clears the banner.
 */
private fun searchTv() = runJob("正在搜索同一网络中的电视…", {
    val startedAt = SystemClock.elapsedRealtime()
    discover().also {
        Log.i("InstallerTiming", "discovery_ms=${SystemClock.elapsedRealtime() - startedAt}")
    }
}, waitTitle = "正在搜索电视") { found ->
    if (found.isEmpty()) feedback("未发现电视，请在下方输入电视网络设置中的 IP 地址。")
    else AlertDialog.Builder(this)
        .setTitle("选择要连接的电视")
        .setItems(found.toTypedArray()) { _, index ->
            address!!.setText(found[index])
            // This callback runs after runJob has cleared busy, so connectTo's own runJob is not
            // refused.
            connectTo(found[index])
        }
        .setOnCancelListener { feedback("") }
        .show()
}

/**
 * Validates on the UI thread and shows the validation message inline without starting a job. The
 * task then connects, updates the wait dialog with the model, and returns inspect()'s status to
 * checked.
 */
private fun connectTo(addressText: String) {
    val host = try { localAddress(addressText) } catch (error: Exception) {
        feedback(error.message ?: "请检查电视 IP 地址"); return
    }
    target = host
    runJob("正在连接 $host。若电视弹出调试授权框，请用遥控器确认。", {
        TvSession(applicationContext).also {
            // Stored before connect, so the watchdog and onDestroy can close a connection attempt
            // that hangs.
            session = it
            model = it.connect(host)
            // Posted to the UI thread and looked up by the id showWait gives its message view.
            // onUi skips it if the activity is gone.
            onUi {
                waiting?.findViewById<TextView>(android.R.id.message)
                    ?.text = "已连接 $model，正在核验电视应用并读取权限。"
            }
        }.inspect()
    }, waitTitle = "正在连接电视", complete = ::checked)
}

/**
 * A label row with a value pill, green when ready and orange otherwise.
 */
private fun statusRow(parent: LinearLayout, name: String, value: String, ready: Boolean) =
    LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        parent.addView(this, margins(12))
        text(this, name, 15).layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        text(this, value, 13, if (ready) green else orange, true).apply {
            background = shape(if (ready) 0xffedf4ec.toInt() else 0xfffdf1df.toInt(), 9)
            setPadding(dp(9), dp(4), dp(9), dp(4))
        }
    }

    /**
     * Rebuilds the connected screen from a status. Without the app, it offers an install job with
     * a 180-second timeout that reports through showPermissionResult. With the app, it adds a
     * permission card, open and update buttons, and a verification card. The disconnect button
     * always comes last.
     */
    private fun render(status: TvStatus) {
        actions.removeAllViews()
        feedback("")
        val current = card(wash).apply {
            text(this, "当前电视", 14, muted)
            text(this, model, 24, ink, true)
            text(this, target, 15, muted)
            statusRow(this, "电视应用", if (status.installed) "已安装 · 签名已核验" else "待安装", status.installed)
            if (!status.installed) {
                text(this, "安装后会开启悬浮窗（在视频上弹题）、开机恢复（通知使用权可访问其他应用的通知）和发送通知（支持时）。", 14, muted)
                button(this, "安装并配置权限", true) {
                    runJob("正在安装电视版并配置权限。若电视弹出系统确认，请用遥控器操作。", {
                        session!!.installAndConfigure()
                    }, 180, "正在安装电视版", ::showPermissionResult)
                }
            }
        }
        if (status.installed) {
            card().apply {
                text(this, "权限状态", 18, ink, true)
                statusRow(this, "悬浮窗", if (status.overlay) "已开启" else "未开启", status.overlay)
                // The pill turns green only when bound, so "authorized but waiting to bind" still
                // shows orange.
                statusRow(this, "开机恢复", if (status.bound) "已授权 · 系统已绑定" else if (status.recovery) "已授权 · 等待绑定" else "未授权", status.bound)
                // A null value means the notifications row is omitted altogether.
                status.androidNotifications?.let {
                    statusRow(this, "发送通知", if (it) "已开启" else "未开启", it)
                }
                button(this, "重新检查权限") {
                    runJob("正在读取电视状态…", { session!!.inspect() }, waitTitle = "正在检查权限", complete = ::checked)
                }
            }
            // These buttons are created after the permission card but are added to the first card.
            button(current, "打开电视应用", true) {
                runJob("正在启动…", { session!!.launch() }) {
                    feedback("已发送启动请求。首次使用请在电视打开「手机连接」，用小程序扫码。")
                }
            }
            button(current, "检查电视版更新") { checkTvUpdate() }
            card().apply {
                text(this, "验证开机恢复", 16, ink, true)
                text(this, "完成首轮后关电视，超过出题间隔再开机，查看是否自动上线并弹题。", 14, muted)
            }
        }
        button(actions, "断开连接", plain = true) {
            disconnected()
            feedback("已断开。完成安装后可在电视设置中关闭 ADB 调试。")
        }
    }

/**
 * Reads the installed and bundled versions from the session and the official one over the network.
 * A failed official lookup becomes null and does not fail the job. The result dialog links to the
 * release page, and if no app can open it the banner shows the address instead.
 */
private fun checkTvUpdate() {
    runJob(
        "正在读取电视版本并查询官网发布记录…",
        {
            // Throws when the session is gone, which runJob treats as a failure and answers by
            // returning to the connect screen.
            val tv = requireNotNull(session)
            val currentVersion = tv.currentVersion()
            val bundledVersion = tv.bundledVersion()
            val officialVersion = runCatching { latestOfficialTvVersion() }.getOrNull()
            tvUpdateMessage(currentVersion, bundledVersion, officialVersion)
        },
        waitTitle = "检查电视版更新"
    ) { message ->
        AlertDialog.Builder(this)
            .setTitle("电视版更新")
            .setMessage(message)
            .setNegativeButton("关闭", null)
            .setPositiveButton("版本发布页") { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/releases/"))
                try { startActivity(intent) } catch (error: ActivityNotFoundException) {
                    feedback("请在浏览器打开 https://www.vendor.example/releases/")
                }
            }
            .show()
    }
}

/**
 * After rendering, it offers to grant only when the app is installed and something is missing. The
 * grant job reports through showPermissionResult.
 */
private fun checked(status: TvStatus) {
        render(status)
        if (!status.installed) return
        val permissions = status.missingPermissions()
        if (permissions.isEmpty()) feedback("所需权限已全部开启。")
        else confirmMissingPermissions(permissions) {
            runJob("正在开启权限并核对结果…", { session!!.grant(permissions) }, waitTitle = "正在配置权限", complete = ::showPermissionResult)
        }
    }

    private fun confirmMissingPermissions(permissions: List<TvPermission>, approved: () -> Unit) {
        // The when has no else, so it must name every TvPermission value. A new value needs a
        // branch here.
        val names = permissions.joinToString("、") {
            when (it) {
                TvPermission.OVERLAY -> "悬浮窗"
                TvPermission.RECOVERY -> "开机恢复"
                TvPermission.NOTIFICATIONS -> "发送通知"
            }
        }
        AlertDialog.Builder(this)
            .setTitle("开启缺少的权限？")
            .setMessage("电视应用还缺少：$names。开启后会重新读取电视的实际结果。")
            .setNegativeButton("暂不开启", null)
            .setPositiveButton("开启权限") { _, _ -> approved() }
            .show()
    }

    /**
     * Re-renders and then sets the banner, since render clears feedback first.
     */
    private fun showPermissionResult(status: TvStatus) {
        render(status)
        feedback(
            when {
                !status.installed -> "未找到电视应用。"
                status.missingPermissions().isEmpty() -> "所需权限已全部开启。"
                else -> "部分权限仍未开启，可查看下方状态并重新检查。"
            }
        )
    }

    /**
     * Drops the block when the activity is finishing or destroyed, so late job results do not
     * touch views that are gone.
     */
    private fun onUi(block: () -> Unit) = runOnUiThread {
        if (!isFinishing && !isDestroyed) block()
    }

    /**
     * Hides the keyboard first. The dialog cannot be cancelled, so it stays until runJob dismisses
     * it. Its message view gets android.R.id.message so connectTo can rewrite it.
     */
    private fun showWait(title: String, message: String): AlertDialog {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(body.windowToken, 0)
        return AlertDialog.Builder(this)
            .setTitle(title)
            .setView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(24), dp(18), dp(24), dp(24))
                addView(ProgressBar(context), LinearLayout.LayoutParams(dp(32), dp(32)))
                text(this, message, 15, muted).apply {
                    id = android.R.id.message
                    setPadding(dp(16), 0, 0, 0)
                    accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                }
            })
            .setCancelable(false)
            .show()
    }

    /**
     * Gate for all background work. It returns at once if a job is running, otherwise marks busy,
     * shows the message inline or in a wait dialog, arms a watchdog for timeout seconds (75 by
     * default), and runs the task on the worker thread. Exceptions are caught into a Result.
     */
    private fun <T> runJob(
        message: String,
        task: () -> T,
        timeout: Long = 75,
        waitTitle: String? = null,
        complete: (T) -> Unit
    ) {
        if (busy) return
        busy = true
        if (waitTitle == null) feedback(message) else waiting = showWait(waitTitle, message)
        // Closing the session aborts a task that runs past its timeout.
        val watchdog = clock.schedule({ session?.close() }, timeout, TimeUnit.SECONDS)
        worker.execute {
            val outcome = try {
                Result.success(task())
            } catch (error: Exception) {
                Result.failure<T>(error)
            }
            // Passing false lets a watchdog that has already fired finish closing the session.
            watchdog.cancel(false)
            onUi {
                waiting?.dismiss()
                waiting = null
                // Cleared before complete runs, so a completion can start the next job, as
                // searchTv and checked do.
                busy = false
                outcome.onSuccess(complete)
                outcome.onFailure {
                    // Any failure, including one caused by the watchdog closing the session,
                    // returns to the connect screen and discards the session.
                    disconnected()
                    // Uses the exception class name when there is no message, and caps the text at
                    // 200 characters.
                    feedback("操作未完成，请确认网络调试已开启。\n${(it.message ?: it.javaClass.simpleName).take(200)}")
                }
            }
        }
    }

    // SSDP search for media renderers on the local network; collects the addresses that answer.
    private fun discover(): List<String> {
        // Keeps the order of first replies and ignores repeated answers from the same device.
        val results = linkedSetOf<String>()
        DatagramSocket().use { socket ->
            socket.soTimeout = 500
            val query = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n".toByteArray()
            // The destination can be overridden by the installer.ssdp system property; otherwise
            // it is the SSDP multicast group on port 1900.
            socket.send(DatagramPacket(query, query.size, InetAddress.getByName(System.getProperty("installer.ssdp", "239.255.255.250")), 1900))
            // Listens for 3.2 seconds, longer than the 2-second MX wait given to responders in the
            // query.
            val deadline = SystemClock.elapsedRealtime() + 3200
            while (SystemClock.elapsedRealtime() < deadline) {
                val packet = DatagramPacket(ByteArray(2048), 2048)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                val value = String(packet.data, 0, packet.length)
                // Only 200 replies count. Senders that fail localAddress, such as public
                // addresses, are dropped by runCatching.
                if (value.startsWith("HTTP/1.1 200")) runCatching {
                    localAddress(packet.address.hostAddress.orEmpty())
                }.getOrNull()?.let(results::add)
            }
        }
        return results.toList()
    }

    /**
     * shutdownNow interrupts a running task and cancels a pending watchdog. Any onUi work still
     * posted is skipped by the isDestroyed check.
     */
    override fun onDestroy() {
        waiting?.dismiss()
        waiting = null
        worker.shutdownNow()
        clock.shutdownNow()
        session?.close()
        super.onDestroy()
    }
}

/**
 * Checks that the text is an IPv4 literal of the home network (private, link-local or loopback)
 * and returns it in dotted form. It runs on the UI thread, so no name is looked up.
 */
internal fun localAddress(text: String): String {
    val parts = text.trim().split('.')
    require(parts.size == 4 && parts.all { Regex("[0-9]{1,3}").matches(it) && it.toInt() <= 255 }) {
        "请填写电视 IP 地址，例如 192.168.1.20"
    }
    // Only the first two octets decide the range: 10.x, 127.x, 172.16 to 172.31, 192.168 and
    // 169.254.
    val (a, b) = parts.map { it.toInt() }
    require(a == 10 || a == 127 || (a == 172 && b in 16..31) || (a == 192 && b == 168) || (a == 169 && b == 254)) {
        "这不是家庭网络中的地址，请填写电视在局域网中的 IP"
    }
    return parts.joinToString(".") { it.toInt().toString() }
}

/**
 * Reads the newest TV app from tv.json beside the release page. The system property
 * installer.releases replaces the page's address.
 */
internal fun latestOfficialTvVersion(): TvVersion {
    // Runs on the worker thread. Any failure here, including a missing JSON field, reaches the
    // caller's runCatching.
    val base = URL(System.getProperty("installer.releases", "https://www.vendor.example/releases/"))
    // tv.json is resolved relative to the base, so a base ending in a slash yields a file inside
    // that directory. Without the slash, it replaces the last path segment.
    val connection = URL(base, "tv.json").openConnection().apply {
        connectTimeout = 5_000
        readTimeout = 5_000
    }
    val json = JSONObject(connection.getInputStream().bufferedReader().use { it.readText() })
    return TvVersion(json.getLong("versionCode"), json.getString("versionName"))
}

/**
 * The official version wins only when it is newer than both others. For example, with current 12,
 * bundled 15 and official 15, official is not above 15, so the verdict is that the bundled version
 * is newer. With official 16, the official message wins.
 */
internal fun tvUpdateMessage(current: TvVersion, bundled: TvVersion, official: TvVersion?): String {
    val verdict = when {
        official != null && official.code > maxOf(current.code, bundled.code) -> "官网有更新的电视版，可在版本发布页获取新版助手。"
        bundled.code > current.code -> "助手内置的电视版比电视上的新。"
        official == null -> "电视上的版本不低于内置版本，官网版本暂时无法确认。"
        else -> "电视上已是最新版本。"
    }
    // Three version lines followed by the verdict. An unreadable official version shows a
    // placeholder instead of name and code.
    return "电视上：${current.name}（${current.code}）\n" +
        "助手内置：${bundled.name}（${bundled.code}）\n" +
        "官网最新：${official?.let { "${it.name}（${it.code}）" } ?: "暂时无法读取"}\n\n$verdict"
}
