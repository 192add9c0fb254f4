/*
 * The server's answer to sync/revision: the catalog's current revision.
 */
package com.vc.launcher.network.remote.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class RevisionRemoteModel(val revision: Int)
