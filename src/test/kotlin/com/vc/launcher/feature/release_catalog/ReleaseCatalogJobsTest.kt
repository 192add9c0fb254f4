/*
 * Drives the Koin-built release catalog component end to end against a local HTTP server that
 * serves catalog.json from a temporary directory. Each test starts the server at revision 3, calls
 * open to seed the sync state and installed version and resume the lifecycle, then rewrites the
 * catalog or installed file and sends intents. Waiting polls states for a matching value within
 * five seconds, and send pauses first so the earlier job has ended. Teardown destroys the
 * lifecycle before closing the client, Koin and the server.
 */
package com.vc.launcher.feature.release_catalog

import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.destroy
import com.arkivanov.essenty.lifecycle.resume
import com.sun.net.httpserver.HttpServer
import com.vc.launcher.example.launcherModule
import com.vc.launcher.feature.release_catalog.api.component.ReleaseCatalogComponent
import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogAction
import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogIntent
import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogState
import com.vc.launcher.feature.release_catalog.api.model.ReleaseCatalogStatus
import com.vc.launcher.feature.release_catalog.impl.di.releaseCatalogFeatureModule
import com.vc.launcher.stubs.server.startReleaseCatalogServer
import com.vc.launcher.ui.text.unexpectedErrorUiText
import io.ktor.client.HttpClient
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir
import org.koin.core.Koin
import org.koin.dsl.koinApplication

/** Each job through the component that Koin builds, against the server stand-in. */
class ReleaseCatalogJobsTest {
    @TempDir
    lateinit var dir: File
    /**
     * A getter, not an initializer, because JUnit injects dir after the instance is built; reading
     * it at construction would throw.
     */
    private val catalog get() = File(dir, "catalog.json")
    private val installed get() = File(dir, "installed.txt")
    private lateinit var server: HttpServer
    /**
     * Set only in open, so every test must call open before stop reads it.
     */
    private lateinit var koin: Koin
    private val lifecycle = LifecycleRegistry()

    @BeforeTest
    fun startServer() {
        // Revision 3 with 1.0.0 at sync revision 3 matches the seeded installedRevision 3 and
        // installed 1.0.0, so the first check settles on UpToDate.
        publish(3, "1.0.0" to 3)
        // Port 0 lets the system pick a free port, which open reads back from server.address.
        server = startReleaseCatalogServer(0, catalog)
    }

    @AfterTest
    fun stop() {
        // The lifecycle is destroyed first so the component gets its destroy event before its HTTP
        // client is closed.
        lifecycle.destroy()
        koin.get<HttpClient>().close()
        koin.close()
        server.stop(0)
    }

    /** Opens the catalog with version 1.0.0 installed at stored revision 3, last checked at 1000. */
    private fun open(): ReleaseCatalogComponent {
        installed.writeText("1.0.0\n")
        File(dir, "data").mkdirs()
        // Seeds installedRevision 3 and a last check at 1000 ms, which the first state shows as
        // localReleaseRevision and lastSyncEpochMs.
        File(dir, "data/sync-state.json").writeText("""{"installedRevision":3,"lastUpdateCheckEpochMs":1000}""")
        val baseUrl = "http://127.0.0.1:${server.address.port}/"
        // koinApplication builds a local Koin rather than the global one, so tests share nothing
        // and stop can close it.
        koin = koinApplication { modules(releaseCatalogFeatureModule, launcherModule(baseUrl, File(dir, "data"), installed)) }.koin
        return koin.get<ReleaseCatalogComponent.Factory>().create(DefaultComponentContext(lifecycle)).also { lifecycle.resume() }
    }

    /**
     * Each release's versionCode equals its syncRevision; publish(5, "1.0.0" to 3, "1.1.0" to 5)
     * gives revision 5 with releases at 3 and 5.
     */
    private fun publish(revision: Int, vararg releases: Pair<String, Int>) = catalog.writeText(
        """{"revision": $revision, "releases": [${releases.joinToString { (version, syncRevision) ->
            """{"version": "$version", "versionCode": $syncRevision, "downloadUrl": "https://downloads.example.com/$version.apk", "digest": "sha256:$version", "syncRevision": $syncRevision}"""
        }}]}""",
    )

    /**
     * states holds a current value, so first returns at once when the present state already
     * matches; past five seconds withTimeout fails the test.
     */
    private fun ReleaseCatalogComponent.await(predicate: (ReleaseCatalogState) -> Boolean) =
        runBlocking { withTimeout(5_000) { states.first(predicate) } }

    /** Sends [intent] once the job that produced the awaited state has ended. */
    private fun ReleaseCatalogComponent.send(intent: ReleaseCatalogIntent) {
        // A fixed pause, not a signal that the job ended.
        Thread.sleep(200)
        intent(intent)
    }

    private fun ReleaseCatalogComponent.settled() = await { it.status == ReleaseCatalogStatus.UpToDate }

    @Test
    fun `open shows the stored sync state, then checks the server`() {
        val component = open()
        // Read at once after open, before the server answers, these come from the seeded sync
        // state.
        assertEquals(3, component.states.value.localReleaseRevision)
        assertEquals(1000, component.states.value.lastSyncEpochMs)

        val checked = component.settled()
        assertEquals(3, checked.remoteReleaseRevision)
        assertEquals("1.0.0", checked.installedPackageVersion)
        // The finished check records a sync time after the seeded 1000.
        assertTrue(checked.lastSyncEpochMs!! > 1000)
    }

    @Test
    fun `refresh raises the installed revision to the stored package, and clears it when nothing is installed`() {
        val component = open()
        component.settled()
        publish(5, "1.0.0" to 3, "1.1.0" to 5)
        // With 1.1.0 installed and revision 5 published, the first Refresh syncs and shows
        // UpdateAvailable; the second matches the stored 1.1.0 package to the installed 1.1.0 and
        // lifts the local revision to 5.
        installed.writeText("1.1.0")
        component.send(ReleaseCatalogIntent.Refresh)
        component.await { it.status == ReleaseCatalogStatus.UpdateAvailable }
        component.send(ReleaseCatalogIntent.Refresh)
        assertEquals(5, component.settled().localReleaseRevision)

        // With no installed version the local revision becomes null and the status
        // UpdateAvailable.
        installed.delete()
        component.send(ReleaseCatalogIntent.Refresh)
        component.await { it.status == ReleaseCatalogStatus.UpdateAvailable && it.localReleaseRevision == null }
    }

    @Test
    fun `a published release shows as an update, and a second check within the cooldown is ignored`() {
        val component = open()
        component.settled()
        publish(5, "1.0.0" to 3, "1.1.0" to 5)
        component.send(ReleaseCatalogIntent.SyncReleaseCatalog)
        val update = component.await { it.status == ReleaseCatalogStatus.UpdateAvailable }
        // installedPackageVersion reads 1.1.0, the synced package, though the installed file still
        // says 1.0.0.
        assertEquals(listOf(3, 5, "1.1.0"), listOf(update.localReleaseRevision, update.remoteReleaseRevision, update.installedPackageVersion))

        publish(6, "1.0.0" to 3, "1.1.0" to 5, "1.2.0" to 6)
        // Revision 6 is published, but this check falls inside the cooldown, so for a full second
        // the state must not change.
        component.send(ReleaseCatalogIntent.SyncReleaseCatalog)
        Thread.sleep(1_000)
        assertEquals(update, component.states.value)

        // Once canCheckForUpdates is true again, the same intent fetches revision 6 and package
        // 1.2.0.
        component.await { it.canCheckForUpdates }
        component.send(ReleaseCatalogIntent.SyncReleaseCatalog)
        component.await { it.remoteReleaseRevision == 6 && it.installedPackageVersion == "1.2.0" }
    }

    @Test
    fun `while the installer is busy no manual check runs`() {
        val component = open()
        component.settled()
        component.send(ReleaseCatalogIntent.InstallerWorkspaceArtifactFlowBusyChanged(isBusy = true))
        val busy = component.await { it.installerWorkspaceArtifactFlowBusy && !it.canCheckForUpdates }

        publish(5, "1.0.0" to 3, "1.1.0" to 5)
        component.send(ReleaseCatalogIntent.SyncReleaseCatalog)
        Thread.sleep(1_000)
        // Revision 5 is published, yet the check sent while busy must leave the state exactly as
        // it was.
        assertEquals(busy, component.states.value)

        component.send(ReleaseCatalogIntent.InstallerWorkspaceArtifactFlowBusyChanged(isBusy = false))
        component.await { it.canCheckForUpdates }
    }

    @Test
    fun `an HTTP error or an unreachable server gives Error, and an exception in the store a message`() {
        val component = open()
        val checked = component.settled()
        // A truncated catalog must end in Error with no remote revision, while the sync time still
        // moves past the settled check.
        catalog.writeText("{")
        component.send(ReleaseCatalogIntent.Refresh)
        val httpError = component.await { it.status == ReleaseCatalogStatus.Error }
        assertNull(httpError.remoteReleaseRevision)
        assertTrue(httpError.lastSyncEpochMs!! > checked.lastSyncEpochMs!!)

        server.stop(0)
        component.send(ReleaseCatalogIntent.Refresh)
        // The time condition keeps await from matching the Error state already present from the
        // step before.
        component.await { it.status == ReleaseCatalogStatus.Error && it.lastSyncEpochMs!! > httpError.lastSyncEpochMs!! }

        // A corrupt stored package makes the read throw; the store answers with a ShowMessage
        // action carrying the generic error text.
        File(dir, "data/release-package.json").writeText("not json")
        component.send(ReleaseCatalogIntent.Refresh)
        val action = runBlocking { withTimeout(5_000) { component.actions.first() } }
        assertEquals(ReleaseCatalogAction.ShowMessage(unexpectedErrorUiText()), action)
    }
}
