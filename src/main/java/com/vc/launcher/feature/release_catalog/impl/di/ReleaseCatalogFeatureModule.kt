/*
 * Registers the release catalog feature's dependencies with Koin: one shared package repository,
 * use cases built fresh on each request, and factories that create the container and the
 * component. Resolution runs from the component factory to the container factory, then to the use
 * cases, then to the repository. Each container and component is built only when its factory is
 * invoked.
 */
package com.vc.launcher.feature.release_catalog.impl.di

import com.vc.launcher.feature.release_catalog.api.component.ReleaseCatalogComponent
import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogContainer
import com.vc.launcher.feature.release_catalog.impl.data.impl.SoftwareReleasePackageRepositoryImpl
import com.vc.launcher.feature.release_catalog.impl.domain.repository.SoftwareReleasePackageRepository
import com.vc.launcher.feature.release_catalog.impl.domain.usecase.BuildReleaseCatalogInitialStateUseCase
import com.vc.launcher.feature.release_catalog.impl.domain.usecase.ExecuteReleaseCatalogCheckUseCase
import com.vc.launcher.feature.release_catalog.impl.domain.usecase.ReconcilePersistedRevisionUseCase
import com.vc.launcher.feature.release_catalog.impl.domain.usecase.RefreshReleaseCatalogSnapshotUseCase
import com.vc.launcher.feature.release_catalog.impl.domain.usecase.SyncSoftwareReleaseUseCase
import com.vc.launcher.feature.release_catalog.impl.presentation.component.DefaultReleaseCatalogComponent
import com.vc.launcher.feature.release_catalog.impl.presentation.container.ReleaseCatalogContainerImpl
import org.koin.core.module.Module
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

public val releaseCatalogFeatureModule: Module =
    module {
        
        // singleOf keeps one repository instance for the whole Koin context, and bind lets
        // consumers request it by its interface type, so every use case that needs it shares the
        // same instance.
        singleOf(::SoftwareReleasePackageRepositoryImpl) bind SoftwareReleasePackageRepository::class
        
        // factoryOf builds a new use case on every resolution, and Koin fills its constructor
        // parameters from the definitions in this graph.
        factoryOf(::ReconcilePersistedRevisionUseCase)
        
        factoryOf(::SyncSoftwareReleaseUseCase)
        
        factoryOf(::RefreshReleaseCatalogSnapshotUseCase)
        
        factoryOf(::ExecuteReleaseCatalogCheckUseCase)
        
        factoryOf(::BuildReleaseCatalogInitialStateUseCase)
        
        // The get() calls sit inside the inner lambda, so they resolve every time the returned
        // Factory creates a container, not when the Factory itself is resolved. The bind also
        // exposes this Factory under the API container Factory type.
        factory<ReleaseCatalogContainerImpl.Factory> {
            ReleaseCatalogContainerImpl.Factory {
                ReleaseCatalogContainerImpl(
                    buildReleaseCatalogInitialStateUseCase = get(),
                    refreshReleaseCatalogSnapshotUseCase   = get(),
                    executeReleaseCatalogCheckUseCase      = get(),
                    storeConfigurationFactory              = get(),
                )
            }
        } bind ReleaseCatalogContainer.Factory::class
        
        factory<DefaultReleaseCatalogComponent.Factory> {
            // The caller supplies the component context when it creates a component, while the
            // container factory comes from the definition above.
            DefaultReleaseCatalogComponent.Factory { context ->
                DefaultReleaseCatalogComponent(
                    componentContext             = context,
                    releaseCatalogContainerFactory = get(),
                )
            }
        } bind ReleaseCatalogComponent.Factory::class
    }
