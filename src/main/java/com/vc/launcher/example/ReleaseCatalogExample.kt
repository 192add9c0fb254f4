/*
 * Runs the release catalog as a console program. Koin gets the feature module plus
 * launcherModule's bindings: one lenient Json, an HTTP client rooted at a base URL, JSON files
 * under a data directory, and an installed-version file. main creates the component under a
 * resumed lifecycle, prints its states and actions from another thread, and turns standard-input
 * lines into intents until quit or end of input. Teardown runs in order: printer cancelled,
 * lifecycle destroyed, client closed, Koin stopped.
 */
package com.vc.launcher.example

import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.destroy
import com.arkivanov.essenty.lifecycle.resume
import com.vc.launcher.entity.SoftwareReleasePackageLocalModel
import com.vc.launcher.feature.release_catalog.api.component.ReleaseCatalogComponent
import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogIntent
import com.vc.launcher.feature.release_catalog.impl.di.releaseCatalogFeatureModule
import com.vc.launcher.logic.flowmvi.FlowMviStoreConfigurationFactory
import com.vc.launcher.logic.gateway.InstalledVcPosVersionGateway
import com.vc.launcher.logic.repository.SoftwareReleaseRepository
import com.vc.launcher.logic.repository.SoftwareReleaseRepositoryImpl
import com.vc.launcher.model.SoftwareReleaseSyncState
import com.vc.launcher.storage.JsonFileStore
import com.vc.launcher.stubs.device.FileInstalledVcPosVersionGateway
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.dsl.module

/** The launcher's own bindings that the release-catalog module asks Koin for. */
fun launcherModule(baseUrl: String, dataDir: File, installedVersionFile: File): Module = module {
    // One Json serves the client and both file stores; ignoreUnknownKeys lets a payload carry
    // fields the models lack without failing the decode.
    single { Json { ignoreUnknownKeys = true } }
    single {
        HttpClient(CIO) {
            install(ContentNegotiation) { json(get()) }
            // Relative paths such as sync/revision resolve against baseUrl, so keep its trailing
            // slash; without it the last path segment of baseUrl is replaced.
            defaultRequest { url(baseUrl) }
        }
    }
    // The sync-state store is built inline rather than bound, because Koin keys definitions by
    // class and ignores type arguments; a second JsonFileStore binding would need a qualifier.
    single<SoftwareReleaseRepository> {
        SoftwareReleaseRepositoryImpl(JsonFileStore(File(dataDir, "sync-state.json"), get(), SoftwareReleaseSyncState.serializer()))
    }
    single { JsonFileStore(File(dataDir, "release-package.json"), get(), SoftwareReleasePackageLocalModel.serializer()) }
    single<InstalledVcPosVersionGateway> { FileInstalledVcPosVersionGateway(installedVersionFile) }
    single { FlowMviStoreConfigurationFactory() }
}

/**
 * Plays the launcher's part: opens the release catalog, prints every state and action, and takes
 * the commands refresh, sync, busy on, busy off and quit from standard input.
 */
fun main() {
    val dataDir = File(System.getenv("RELEASE_CATALOG_DATA_DIR") ?: "target/launcher-data")
    // startKoin sets the global Koin context, which is why main ends with stopKoin; a second start
    // without a stop throws.
    val koin = startKoin {
        modules(
            releaseCatalogFeatureModule,
            launcherModule(
                baseUrl = System.getenv("RELEASE_CATALOG_BASE_URL") ?: "http://127.0.0.1:8080/",
                dataDir = dataDir,
                installedVersionFile = File(System.getenv("RELEASE_CATALOG_INSTALLED_VERSION_FILE") ?: "$dataDir/installed-pos-version.txt"),
            ),
        )
    }.koin
    val lifecycle = LifecycleRegistry()
    val component = koin.get<ReleaseCatalogComponent.Factory>().create(DefaultComponentContext(lifecycle))
    lifecycle.resume()
    runBlocking {
        // Collectors run on Dispatchers.Default because readlnOrNull blocks the runBlocking
        // thread, and on its event loop they could not run while it waits for input.
        val printer = launch(Dispatchers.Default) {
            launch { component.states.collect { println("state: $it") } }
            component.actions.collect { println("action: $it") }
        }
        while (true) {
            // End of input counts as quit, and trim lets padded commands match.
            when (val command = readlnOrNull()?.trim() ?: "quit") {
                "refresh" -> component.intent(ReleaseCatalogIntent.Refresh)
                "sync" -> component.intent(ReleaseCatalogIntent.SyncReleaseCatalog)
                "busy on" -> component.intent(ReleaseCatalogIntent.InstallerWorkspaceArtifactFlowBusyChanged(isBusy = true))
                "busy off" -> component.intent(ReleaseCatalogIntent.InstallerWorkspaceArtifactFlowBusyChanged(isBusy = false))
                "quit" -> break
                "" -> Unit
                else -> println("unknown command '$command'; commands: refresh, sync, busy on, busy off, quit")
            }
        }
        // The collectors never finish by themselves and runBlocking waits for its children, so
        // without this cancel main would not return.
        printer.cancel()
    }
    lifecycle.destroy()
    // Koin does not close the client it holds, so its engine is released here before stopKoin.
    koin.get<HttpClient>().close()
    stopKoin()
}
