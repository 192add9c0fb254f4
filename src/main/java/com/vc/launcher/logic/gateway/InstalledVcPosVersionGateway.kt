package com.vc.launcher.logic.gateway

/** The device's side: which version of the POS app is installed. */
interface InstalledVcPosVersionGateway {
    /** The installed version name, or null when the app is not installed. */
    fun readInstalledVcPosVersionOrNull(): String?
}
