/*
 * Checks the sync and reconcile use cases over in-memory implementations, then the real repository
 * over HTTP. syncState holds the sync state that each case seeds. Catalog answers the remote
 * revision and sync result from its fields, records every requested range and, on Success, stores
 * release 1.1.0 at the requested upper bound. reconcile and sync build new use cases around these,
 * and the gateway reads installedVersion on each call.
 */
package com.vc.launcher.feature.release_catalog

import com.vc.launcher.example.launcherModule
import com.vc.launcher.feature.release_catalog.impl.di.releaseCatalogFeatureModule
import com.vc.launcher.feature.release_catalog.impl.domain.repository.SoftwareReleasePackageRepository
import com.vc.launcher.feature.release_catalog.impl.domain.result.SoftwareReleaseVersionResult
import com.vc.launcher.feature.release_catalog.impl.domain.result.SyncSoftwareReleaseResult
import com.vc.launcher.feature.release_catalog.impl.domain.result.SyncSoftwareReleaseUseCaseResult
import com.vc.launcher.feature.release_catalog.impl.domain.result.SyncSoftwareReleaseUseCaseResult.RevisionComparison
import com.vc.launcher.feature.release_catalog.impl.domain.usecase.ReconcilePersistedRevisionUseCase
import com.vc.launcher.feature.release_catalog.impl.domain.usecase.SyncSoftwareReleaseUseCase
import com.vc.launcher.logic.gateway.InstalledVcPosVersionGateway
import com.vc.launcher.logic.model.SoftwareReleasePackage
import com.vc.launcher.logic.repository.SoftwareReleaseRepository
import com.vc.launcher.model.SoftwareReleaseSyncState
import com.vc.launcher.stubs.server.startReleaseCatalogServer
import io.ktor.client.HttpClient
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication

/** The sync and reconcile rules the jobs rest on, and the HTTP answers the sync maps. */
class ReleaseCatalogRulesTest {
    /**
     * Kept in a plain field; updateSyncState applies transform to it directly, with no file behind
     * it.
     */
    private val syncState = object : SoftwareReleaseRepository {
        var state = SoftwareReleaseSyncState()
        override fun getCurrentSyncState() = state
        override fun updateSyncState(transform: (SoftwareReleaseSyncState) -> SoftwareReleaseSyncState) {
            state = transform(state)
        }
    }

    /** Answers [remote] and [syncAnswer]; a Success sync stores [published]. */
    private inner class Catalog(
        var remote: SoftwareReleaseVersionResult = SoftwareReleaseVersionResult.Success(5),
        var syncAnswer: SyncSoftwareReleaseResult = SyncSoftwareReleaseResult.Success,
        var stored: SoftwareReleasePackage? = null,
    ) : SoftwareReleasePackageRepository {
        /**
         * Each requested (from, to) pair in call order; empty means no package was requested.
         */
        val syncedRanges = mutableListOf<Pair<Int, Int>>()
        override suspend fun getSoftwareReleaseVersion() = flowOf(remote)
        /**
         * The range is recorded, and on Success the package stored, as soon as this is called,
         * before the returned flow is collected.
         */
        override suspend fun syncSoftwareRelease(syncRevisionFrom: Int, syncRevisionTo: Int) = flowOf(syncAnswer).also {
            syncedRanges += syncRevisionFrom to syncRevisionTo
            if (syncAnswer == SyncSoftwareReleaseResult.Success) stored = release("1.1.0", syncRevisionTo)
        }
        override suspend fun getSoftwareReleasePackage() = stored
    }

    /**
     * versionCode equals syncRevision and the size is 0.
     */
    private fun release(version: String, syncRevision: Int) =
        SoftwareReleasePackage(0, version, syncRevision, "https://downloads.example.com/$version.apk", "sha256:$version", syncRevision)

    private var installedVersion: String? = "1.0.0"

    private fun reconcile(catalog: Catalog) =
        ReconcilePersistedRevisionUseCase(catalog, syncState, object : InstalledVcPosVersionGateway {
            override fun readInstalledVcPosVersionOrNull() = installedVersion
        })

    /**
     * Seeds the shared sync state, then runs one use case whose reconcile step wraps the same
     * catalog.
     */
    private fun sync(catalog: Catalog, stored: SoftwareReleaseSyncState): SyncSoftwareReleaseUseCaseResult {
        syncState.state = stored
        return runBlocking { SyncSoftwareReleaseUseCase(reconcile(catalog), catalog, syncState)() }
    }

    @Test
    fun `sync picks its range from the stored package and the cursor`() {
        val noPackage = Catalog()
        // No stored package and no cursor: the range runs from 0 to the remote 5, and the cursor
        // then records 5.
        assertEquals(SyncSoftwareReleaseUseCaseResult.Success(5), sync(noPackage, SoftwareReleaseSyncState()))
        assertEquals(listOf(0 to 5), noPackage.syncedRanges)
        assertEquals(5, syncState.state.catalogSyncCursor)

        val cursorEqual = Catalog(stored = release("1.0.0", 3))
        // Cursor and installed revision both equal the remote 5, so the result is AlreadyUpToDate
        // and no package is requested.
        assertEquals(RevisionComparison.AlreadyUpToDate(5, 5), sync(cursorEqual, SoftwareReleaseSyncState(installedRevision = 5, catalogSyncCursor = 5)))
        assertEquals(emptyList(), cursorEqual.syncedRanges)

        val rolledBack = Catalog(stored = release("1.0.0", 3))
        // A cursor of 7, past the remote 5, restarts the range at 0 and drops the cursor back to
        // 5.
        assertEquals(RevisionComparison.NeedToUpdate(3, 5), sync(rolledBack, SoftwareReleaseSyncState(installedRevision = 3, catalogSyncCursor = 7)))
        assertEquals(listOf(0 to 5), rolledBack.syncedRanges)
        assertEquals(5, syncState.state.catalogSyncCursor)

        val ahead = Catalog(stored = release("1.0.0", 3))
        sync(ahead, SoftwareReleaseSyncState(installedRevision = 3, catalogSyncCursor = 3))
        // Cursor 3 below the remote 5 gives the range 3 to 5.
        assertEquals(listOf(3 to 5), ahead.syncedRanges)
        assertEquals(5, syncState.state.catalogSyncCursor)
    }

    @Test
    fun `no content advances the cursor, and an HTTP error leaves it`() {
        val noContent = Catalog(syncAnswer = SyncSoftwareReleaseResult.AlreadyUpToDate)
        // A no-content answer from cursor 4 still moves the cursor to 5; with no package stored
        // the result is AlreadyUpToDateNoLocalMetadata(5).
        assertEquals(SyncSoftwareReleaseUseCaseResult.AlreadyUpToDateNoLocalMetadata(5), sync(noContent, SoftwareReleaseSyncState(catalogSyncCursor = 4)))
        assertEquals(5, syncState.state.catalogSyncCursor)

        val syncError = Catalog(syncAnswer = SyncSoftwareReleaseResult.ServerError.Unknown, stored = release("1.0.0", 3))
        assertEquals(SyncSoftwareReleaseUseCaseResult.ServerError.Unknown, sync(syncError, SoftwareReleaseSyncState(catalogSyncCursor = 3)))
        // A sync error leaves the cursor at 3, so the next attempt asks for the same range.
        assertEquals(3, syncState.state.catalogSyncCursor)

        val revisionError = Catalog(remote = SoftwareReleaseVersionResult.ServerError.Unknown)
        assertEquals(SyncSoftwareReleaseUseCaseResult.ServerError.Unknown, sync(revisionError, SoftwareReleaseSyncState()))
        // When the revision request fails, no sync is attempted.
        assertEquals(emptyList(), revisionError.syncedRanges)
    }

    @Test
    fun `reconcile only raises the installed revision, and only for the stored package's version`() {
        val catalog = Catalog(stored = release("1.0.0", 7))
        // Spaces and a newline around the installed version still match the stored 1.0.0, so
        // installedRevision rises from 5 to the package's 7.
        installedVersion = " 1.0.0\n"
        syncState.state = SoftwareReleaseSyncState(installedRevision = 5)
        runBlocking { reconcile(catalog)() }
        assertEquals(7, syncState.state.installedRevision)

        syncState.state = SoftwareReleaseSyncState(installedRevision = 9)
        runBlocking { reconcile(catalog)() }
        // An installed revision of 9, already above 7, is kept.
        assertEquals(9, syncState.state.installedRevision)

        installedVersion = "0.9.0"
        syncState.state = SoftwareReleaseSyncState(installedRevision = 5)
        runBlocking { reconcile(catalog)() }
        // Installed 0.9.0 differs from the stored package's version, so revision 5 stays.
        assertEquals(5, syncState.state.installedRevision)
    }

    @Test
    fun `the repository stores a served package, and maps no content and errors`(@TempDir dir: File) {
        val catalog = File(dir, "catalog.json")
        catalog.writeText("""{"revision": 4, "releases": [{"version": "1.0.0", "versionCode": 100, "downloadUrl": "u", "digest": "d", "syncRevision": 3}]}""")
        val server = startReleaseCatalogServer(0, catalog)
        val koin = koinApplication {
            // Here dir itself is the data directory, so release-package.json lands beside
            // catalog.json.
            modules(releaseCatalogFeatureModule, launcherModule("http://127.0.0.1:${server.address.port}/", dir, File(dir, "installed.txt")))
        }.koin
        val repository = koin.get<SoftwareReleasePackageRepository>()
        try {
            runBlocking {
                assertEquals(SoftwareReleaseVersionResult.Success(4), repository.getSoftwareReleaseVersion().first())
                // From 4 to 4 at catalog revision 4 comes back as 204, mapped to AlreadyUpToDate,
                // and nothing is stored.
                assertEquals(SyncSoftwareReleaseResult.AlreadyUpToDate, repository.syncSoftwareRelease(4, 4).first())
                assertNull(repository.getSoftwareReleasePackage())
                // An upper bound of 5, past the catalog's revision 4, comes back as
                // ServerError.Unknown.
                assertEquals(SyncSoftwareReleaseResult.ServerError.Unknown, repository.syncSoftwareRelease(0, 5).first())
                assertEquals(SyncSoftwareReleaseResult.Success, repository.syncSoftwareRelease(0, 4).first())
                // The stored package keeps the served fields and has a size of 0.
                assertEquals(release("1.0.0", 3).copy(versionCode = 100, downloadUrl = "u", digest = "d"), repository.getSoftwareReleasePackage())
            }
        } finally {
            // Runs in finally so the client, Koin and the port are released even when an assertion
            // fails.
            koin.get<HttpClient>().close()
            koin.close()
            server.stop(0)
        }
    }
}
