package com.jalroza.hotspotlog

import android.os.Environment
import android.os.Looper
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.Phone

/** The stand-in phone for one test, with external storage and no adb link left from another test. */
fun startPhone(): Phone {
    ShadowEnvironment.addExternalDir("sdcard")
    LocalAdb.get(RuntimeEnvironment.getApplication()).disconnect()
    return Phone(Files.createTempDirectory("phone").toFile())
}

fun worker(): Looper = ShadowLooper.getAllLoopers().single { it.thread.name == "HotspotLogService" && it.thread.isAlive }

/** Lets the service's poll interval pass: its next scan runs before this returns. */
fun poll(seconds: Long = 15) = shadowOf(worker()).idleFor(Duration.ofSeconds(seconds))

fun stop(service: ServiceController<HotspotLogService>) {
    val thread = worker().thread
    service.destroy()
    thread.join(10_000)
}

val defaultLog get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MHS_log/hotspot_log.csv")

/** The default log's rows (header left out), as fields. */
fun csvRows(): List<List<String>> = defaultLog.takeIf { it.exists() }?.readLines().orEmpty().drop(1).map(CsvLogger::parseCsvLine)
