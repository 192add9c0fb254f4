package com.vc.launcher.feature.release_catalog.impl.domain.repository

import com.vc.launcher.feature.release_catalog.impl.domain.result.SoftwareReleaseVersionResult
import com.vc.launcher.feature.release_catalog.impl.domain.result.SyncSoftwareReleaseResult
import com.vc.launcher.logic.model.SoftwareReleasePackage
import kotlinx.coroutines.flow.Flow

/**
 * Каталог версий и артефактов.
 *
 * Тут только **данные**: ревизия, описание текущего пакета и проверка новизны.
 */
internal interface SoftwareReleasePackageRepository {

    /**
     * The revision number arrives inside a flow as Success(version) or ServerError.Unknown.
     */
    suspend fun getSoftwareReleaseVersion(): Flow<SoftwareReleaseVersionResult>

    /**
     * Results for this revision range are Success, AlreadyUpToDate or ServerError.Unknown.
     */
    suspend fun syncSoftwareRelease(
        syncRevisionFrom: Int,
        syncRevisionTo: Int,
    ): Flow<SyncSoftwareReleaseResult>

    /** Сохранённый локально пакет релиза. */
    suspend fun getSoftwareReleasePackage(): SoftwareReleasePackage?
}
