package com.vc.launcher.feature.release_catalog.api.component

import com.arkivanov.decompose.ComponentContext
import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogAction
import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogIntent
import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogState
import pro.respawn.flowmvi.api.Store

/** The release catalog screen: its store takes the intents and gives the states and actions. */
interface ReleaseCatalogComponent : Store<ReleaseCatalogState, ReleaseCatalogIntent, ReleaseCatalogAction> {

    fun interface Factory {
        fun create(context: ComponentContext): ReleaseCatalogComponent
    }
}
