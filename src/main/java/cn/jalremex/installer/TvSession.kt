/*
 * Drives an adb connection from this device to a television over TCP. It pairs using a stored
 * client key, checks that the target reports TV features, and then inspects, installs, verifies
 * and grants permissions to one bundled package through shell commands and the adb sync protocol.
 * Every public call after connect depends on connectTo having set adb first. inspect is the hub:
 * install, grant, launch and applyPermissions all re-read TV state through it, and it verifies the
 * installed archive before trusting it. Verification is cached per session by path and across
 * sessions by digest.
 */
package cn.jalremex.installer

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.tananaev.adblib.AdbBase64
import com.tananaev.adblib.AdbConnection
import com.tananaev.adblib.AdbCrypto
import com.tananaev.adblib.AdbStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

private const val PACKAGE = "cn.jalremex.tv"
/**
 * Component suffix relative to PACKAGE; readPermissions also accepts the fully qualified form.
 */
private const val RECOVERY_LISTENER = ".RecoveryListener"
private const val PERMISSION_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

internal class TvSession(private val context: Context) : Closeable {
  private val socket = Socket()
  private lateinit var adb: AdbConnection
  /**
   * Read once from the TV, so comparisons against it concern the TV's API level, not this
   * device's.
   */
  private val sdk: Int by lazy { command("getprop ro.build.version.sdk").toInt() }
  /**
   * Created at construction so close can delete it even when bundle was never extracted.
   */
  private val bundleFile: File = File.createTempFile("screenlearn", ".apk", context.cacheDir)
  /**
   * Copies the asset into bundleFile on first access; later accesses reuse the same file.
   */
  private val bundle: File by lazy {
    context.assets.open("screenlearn-tv.apk").use { input ->
      bundleFile.outputStream().use { output -> input.copyTo(output) }
    }
    bundleFile
  }
  /**
   * Base archive path already verified in this session; inspect skips verifyArchive while pm path
   * keeps returning it.
   */
  private var verifiedPath: String? = null

  fun connect(address: String): String = connectTo(localAddress(address))

  fun connectThisTv(): String = connectTo("127.0.0.1")

  private fun connectTo(address: String): String {
    val startedAt = SystemClock.elapsedRealtime()
    socket.tcpNoDelay = true
    socket.connect(InetSocketAddress(address, 5_555), 5_000)
    adb = AdbConnection.create(socket, clientKey(context))
    // Waits up to 45 seconds so the TV user has time to accept this key; a false result becomes an
    // error.
    if (!adb.connect(45, TimeUnit.SECONDS, false)) error("连接超时，请在电视上允许本次调试")
    // Either the leanback feature or the television type feature is enough to continue.
    val features = command("pm list features")
    check(
      features.contains("android.software.leanback") ||
        features.contains("android.hardware.type.television")) {
      "所选设备未报告电视特性"
    }
    val model = command("getprop ro.product.model").take(80)
    Log.i("InstallerTiming", "adb_and_device_ms=${SystemClock.elapsedRealtime() - startedAt}")
    return model
  }

  // Runs a shell command and reads until a random marker followed by the exit code appears.
  private fun command(shellCommand: String): String {
    // A fresh UUID per call means ordinary command output cannot end the read early.
    val marker = UUID.randomUUID().toString()
    // The extra echo puts the marker on its own line even when the output has no trailing newline,
    // and the final read keeps the shell from exiting until use closes the stream.
    return adb.open("shell:$shellCommand; code=\$?; echo; echo $marker\$code; read sl_done").use { stream ->
      val output = ByteArrayOutputStream()
      val end = Regex("\n$marker([0-9]+)\n")
      // Output is capped at 1,048,576 bytes; past that the loop ends with an error.
      while (output.size() < 1_048_576) {
        output.write(stream.read())
        // The whole buffer is decoded again after each packet, and carriage returns are dropped so
        // the pattern only needs \n.
        val text = output.toString("UTF-8").replace("\r", "")
        val match = end.find(text) ?: continue
        val result = text.substring(0, match.range.first).trim()
        // A non-zero code throws with the last 200 characters of output, or a fixed message if the
        // output is empty.
        check(match.groupValues[1] == "0") { result.takeLast(200).ifEmpty { "电视未完成操作" } }
        return result
      }
      error("电视返回的数据过长")
    }
  }

  fun bundledVersion(): TvVersion {
    val info = context.packageManager.getPackageArchiveInfo(bundle.path, 0)
    check(info?.packageName == PACKAGE) { "未能读取内置电视安装包版本" }
    // longVersionCode exists from API 28; older devices widen the int versionCode.
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.longVersionCode
    } else {
      @Suppress("DEPRECATION") info.versionCode.toLong()
    }
    return TvVersion(code, info.versionName.orEmpty())
  }

  /**
   * grep keeps only the versionCode and versionName lines, which installedVersion then parses.
   */
  fun currentVersion(): TvVersion = installedVersion(
    command("dumpsys package $PACKAGE | grep -E '^[[:space:]]*version(Code|Name)='"))

  @Suppress("DEPRECATION")
  private fun signers(file: File): Set<Signature> {
    val info = context.packageManager.getPackageArchiveInfo(file.path,
      PackageManager.GET_SIGNATURES)
    // A missing archive info and an empty signature array both give an empty set, which fails the
    // check below.
    val signatures = info?.signatures.orEmpty().toSet()
    check(info?.packageName == PACKAGE && signatures.isNotEmpty()) {
      "无法核验电视安装包的包名和签名"
    }
    return signatures
  }

  // Sync protocol header: four ASCII bytes followed by a little-endian length or value.
  private fun frame(type: String, length: Int): ByteArray =
    ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
      .put(type.toByteArray(Charsets.US_ASCII)).putInt(length).array()

  /**
   * Requests the file with RECV and appends each DATA chunk until DONE; a FAIL header throws
   * inside Reader.header.
   */
  private fun pull(path: String, target: File) {
    adb.open("sync:").use { stream ->
      val name = path.toByteArray()
      stream.write(frame("RECV", name.size) + name)
      val reader = Reader(stream)
      FileOutputStream(target).use { output ->
        var total = 0L
        while (true) {
          val (type, length) = reader.header()
          if (type == "DONE") break
          // Each chunk must be 1 to 65,536 bytes and the total may not exceed 67,108,864 bytes, so
          // a 70 MB file fails partway through.
          check(type == "DATA" && length in 1..65_536 && length + total <= 67_108_864L)
          output.write(reader.take(length))
          total += length
        }
      }
    }
  }

  private fun digest(file: File): String {
    val sha = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
      val buffer = ByteArray(32_768)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        sha.update(buffer, 0, read)
      }
    }
    // Lower-case hex of 64 characters, the same format the sha256sum output is checked against.
    return sha.digest().joinToString("") { "%02x".format(it) }
  }

  // Accepts the installed archive when its hash matches a known one or its signers match the bundle.
  @Suppress("DEPRECATION")
  private fun verifyArchive(path: String) {
    // Only paths made of the allowed characters reach the quoted shell command; other paths, or a
    // failing or malformed sha256sum, leave the digest null and force a full pull.
    val installedDigest = if (Regex("/data/app/[A-Za-z0-9_./+=~-]+").matches(path)) {
      try {
        command("sha256sum '$path'").substringBefore(' ')
          .takeIf { Regex("[a-f0-9]{64}").matches(it) }
      } catch (_: IllegalStateException) {
        null
      }
    } else null
    // An archive with the same digest as one verified earlier, in this or any session, needs no
    // further work.
    if (installedDigest != null && installedDigest == lastVerifiedDigest) return
    // Computed before the digest shortcut, so a bundle with the wrong package or no signatures
    // fails even then.
    val expected = signers(bundle)
    if (installedDigest != null && installedDigest == digest(bundle)) {
      lastVerifiedDigest = installedDigest
      return
    }
    val copy = File.createTempFile("installed", ".apk", context.cacheDir)
    try {
      pull(path, copy)
      val actual = signers(copy)
      // Only a debuggable build of this app also accepts an installed archive signed the same way
      // as itself.
      val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
      val matchesSelf = debuggable && actual == context.packageManager
        .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        .signatures.orEmpty().toSet()
      check(actual == expected || matchesSelf) { "已安装应用的签名与此助手不同，请使用配套版本" }
      // Caches the pulled copy's digest, so the next check of the same archive returns at the
      // first comparison.
      lastVerifiedDigest = digest(copy)
    } finally {
      copy.delete()
    }
  }

  fun inspect(): TvStatus {
    val startedAt = SystemClock.elapsedRealtime()
    // pm list packages matches substrings, so only an exact package:name line counts as installed.
    if ("package:$PACKAGE" !in command("pm list packages $PACKAGE").lines()) return TvStatus(false)
    val path = command("pm path $PACKAGE").lines().map { it.removePrefix("package:") }
      .firstOrNull { it.endsWith("/base.apk") }
    check(path != null && path.startsWith("/data/app/")) { "无法定位电视应用" }
    // The path is recorded only after verifyArchive returns, so a failed verification is repeated
    // next time.
    if (verifiedPath != path) verifyArchive(path).also { verifiedPath = path }
    val packageCheckedAt = SystemClock.elapsedRealtime()
    val base = readPermissions(
      command("appops get --user current $PACKAGE SYSTEM_ALERT_WINDOW"),
      command("settings --user current get secure enabled_notification_listeners"),
      command("dumpsys activity services $PACKAGE/$RECOVERY_LISTENER"))
    // Notification grants are read only on TV API 33 and later; older TVs report null.
    val notifications = if (sdk >= Build.VERSION_CODES.TIRAMISU) {
      val user = command("am get-current-user").toInt()
      androidNotificationGrant(command("dumpsys package $PACKAGE"), user)
    } else null
    val status = base.copy(androidNotifications = notifications)
    Log.i("InstallerTiming",
      "package_check_ms=${packageCheckedAt - startedAt} " +
        "permissions_ms=${SystemClock.elapsedRealtime() - packageCheckedAt}")
    return status
  }

  // Installs (only when needed) and reports statuses; permission errors are downgraded.
  fun installAndConfigure(): TvStatus = applyPermissions(install(), TvPermission.entries)

  /**
   * An already installed package is returned as is, so this path never updates it.
   */
  private fun install(): TvStatus {
    val current = inspect()
    if (current.installed) return current
    // Checks the bundle's package and signers before anything is sent.
    signers(bundle)
    val remote = "/data/local/tmp/screenlearn-${UUID.randomUUID()}.apk"
    try {
      adb.open("sync:").use { stream ->
        val spec = "$remote,33188".toByteArray()
        // SEND names the remote path and mode; each DATA frame then carries at most 2,048 bytes of
        // the bundle.
        stream.write(frame("SEND", spec.size) + spec)
        bundle.inputStream().use { input ->
          val buffer = ByteArray(2_048)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            stream.write(frame("DATA", read) + buffer.copyOf(read))
          }
        }
        // DONE carries the modification time in seconds, and the device answers with one OKAY or
        // FAIL header.
        stream.write(frame("DONE", (System.currentTimeMillis() / 1_000).toInt()))
        check(Reader(stream).header().first == "OKAY") { "安装包传输失败" }
      }
      check(command("pm install $remote").lines().contains("Success")) {
        "电视未确认安装，请检查确认框和可用空间"
      }
    } finally {
      // Runs after both success and failure; its own failure is swallowed so it cannot hide the
      // install error.
      runCatching { command("rm -f $remote") }
    }
    // Inspects again, which also verifies the new archive's signers.
    return inspect().also { check(it.installed) { "安装后未找到电视应用" } }
  }

  fun grant(approved: List<TvPermission>): TvStatus = applyPermissions(inspect(), approved)

  private fun applyPermissions(before: TvStatus, approved: List<TvPermission>): TvStatus {
    check(before.installed)
    // With OVERLAY and RECOVERY missing but only OVERLAY approved, exactly one command is sent.
    val missing = before.missingPermissions().filter { it in approved }
    if (missing.isEmpty()) return before
    missing.forEach { permission ->
      val command = when (permission) {
        TvPermission.OVERLAY ->
          "appops set --user current $PACKAGE SYSTEM_ALERT_WINDOW allow"
        TvPermission.RECOVERY ->
          "cmd notification allow_listener $PACKAGE/$RECOVERY_LISTENER"
        TvPermission.NOTIFICATIONS -> "pm grant --user current $PACKAGE " +
          PERMISSION_POST_NOTIFICATIONS
      }
      // A refused permission is only logged; the remaining ones are still applied.
      try {
        command(command)
      } catch (error: IllegalStateException) {
        Log.w("TvSession", "电视未确认 $permission", error)
      }
    }
    // Re-reads state so that refused permissions still show as missing.
    return inspect()
  }

  fun launch() {
    check(inspect().installed)
    command("am start -n $PACKAGE/.MainActivity")
  }

  override fun close() {
    runCatching { socket.close() }
    // Removes the extracted bundle, so this session can no longer install after close.
    bundleFile.delete()
  }

  private companion object {
    /**
     * Shared by all sessions in the process, so a verified digest survives reconnects.
     */
    @Volatile
    var lastVerifiedDigest: String? = null

    @Synchronized
    fun clientKey(context: Context): AdbCrypto {
      val base64 = AdbBase64 { Base64.encodeToString(it, Base64.NO_WRAP) }
      val privateKey = File(context.noBackupFilesDir, "adb-private")
      val publicKey = File(context.noBackupFilesDir, "adb-public")
      // The stored identity is reused only when both files exist; otherwise a new pair is
      // generated.
      if (privateKey.isFile && publicKey.isFile) {
        return AdbCrypto.loadAdbKeyPair(base64, privateKey, publicKey)
      }
      return AdbCrypto.generateAdbKeyPair(base64).also {
        // The private key is written to a side file and renamed last, so an incomplete pair is
        // never loaded.
        val pending = File(context.noBackupFilesDir, "adb-private.new")
        it.saveAdbKeyPair(pending, publicKey)
        check(pending.renameTo(privateKey)) { "无法保存本机调试身份" }
      }
    }
  }

  // Reassembles sync protocol data that may be split across adb packets.
  private class Reader(val stream: AdbStream) {
    /**
     * Holds the unread rest of the last adb packet between calls.
     */
    private var packet = ByteArrayInputStream(ByteArray(0))

    /**
     * Blocks until count bytes are gathered and pulls more packets when the current one runs out;
     * take(8) over packets of 5 and 6 bytes leaves 3 bytes for the next call.
     */
    fun take(count: Int): ByteArray {
      require(count in 0..65_536)
      val bytes = ByteArray(count)
      var filled = 0
      while (filled < count) {
        if (packet.available() == 0) packet = ByteArrayInputStream(stream.read())
        if (packet.available() > 0) filled += packet.read(bytes, filled, count - filled)
      }
      return bytes
    }

    fun header(): Pair<String, Int> {
      val type = String(take(4), Charsets.US_ASCII)
      val length = ByteBuffer.wrap(take(4)).order(ByteOrder.LITTLE_ENDIAN).int
      // For FAIL the length is the size of the message, which is cut to 160 characters and thrown.
      if (type == "FAIL") error(String(take(length), Charsets.UTF_8).take(160))
      return type to length
    }
  }
}

// Reads `appops get … SYSTEM_ALERT_WINDOW`, `settings get secure enabled_notification_listeners`
// and `dumpsys activity services` for the listener into the status of an installed app.
internal fun readPermissions(appops: String, listeners: String, services: String): TvStatus {
  val listener = "$PACKAGE/$RECOVERY_LISTENER"
  // overlay needs an allow mode at line start or after whitespace; recovery accepts both component
  // spellings in the colon-separated list; bound needs a ServiceRecord entry ending in the
  // listener component.
  return TvStatus(
    installed = true,
    overlay = Regex("(^|\\s)SYSTEM_ALERT_WINDOW: allow\\b", RegexOption.MULTILINE).containsMatchIn(appops),
    recovery = listeners.trim().split(':')
      .any { it == listener || it == "$PACKAGE/$PACKAGE$RECOVERY_LISTENER" },
    bound = Regex("\\* ServiceRecord\\{[^}]* ${Regex.escape(listener)}\\}").containsMatchIn(services))
}

// Only the runtime permissions in the given user's block of `dumpsys package` count.
internal fun androidNotificationGrant(dumpsysPackage: String, user: Int): Boolean {
  // Each User N: header switches inUser on or off, and other lines leave it unchanged; with user
  // 10, lines after User 0: are ignored until User 10: appears.
  val userLine = Regex("^\\s*User ([0-9]+):")
  var inUser = false
  return dumpsysPackage.lines().any { line ->
    userLine.find(line)?.let { inUser = it.groupValues[1] == user.toString() }
    inUser && line.trim().startsWith("$PERMISSION_POST_NOTIFICATIONS: granted=true")
  }
}

// Reads the `versionCode=3 minSdk=21 targetSdk=34` and `versionName=1.2.0` lines of dumpsys.
internal fun installedVersion(text: String): TvVersion {
  // The first match wins, and the digits stop at the space, so versionCode=3 minSdk=21 yields 3.
  val code = Regex("\\bversionCode=([0-9]+)").find(text)?.groupValues?.get(1)?.toLongOrNull()
  // versionName takes the rest of its line, trimmed.
  val name = Regex("\\bversionName=(.*)").find(text)?.groupValues?.get(1)?.trim()
  check(code != null && name != null) { "未能读取电视上的应用版本" }
  return TvVersion(code, name)
}
