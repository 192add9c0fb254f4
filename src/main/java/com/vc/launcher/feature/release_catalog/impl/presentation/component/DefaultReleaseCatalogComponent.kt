/*
 * Exposes the release catalog screen as a Decompose component that is itself the store. Lifecycle
 * and context calls go to the given component context, and state, intents and actions go to a
 * store built once from the container factory, so callers can use the component wherever the store
 * is expected.
 */
package com.vc.launcher.feature.release_catalog.impl.presentation.component

import com.arkivanov.decompose.ComponentContext
import com.vc.launcher.feature.release_catalog.api.component.ReleaseCatalogComponent
import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogAction
import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogContainer
import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogIntent
import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogState
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.essenty.dsl.retainedStore

// The store is kept in the instance keeper, so it survives configuration changes.
internal class DefaultReleaseCatalogComponent(
    componentContext: ComponentContext,
    releaseCatalogContainerFactory: ReleaseCatalogContainer.Factory,
) : ComponentContext by componentContext, ReleaseCatalogComponent, Store<ReleaseCatalogState, ReleaseCatalogIntent, ReleaseCatalogAction> by (componentContext.retainedStore { releaseCatalogContainerFactory.create() }) {

    // Being a fun interface, a lambda can serve as the factory, and create narrows the inherited
    // return type to this class.
    internal fun interface Factory : ReleaseCatalogComponent.Factory {
        override fun create(context: ComponentContext): DefaultReleaseCatalogComponent
    }
}
