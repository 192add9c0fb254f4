// Stand-in for the device: the installed POS app's version name is read from a text file instead
// of the device's package manager. No file means the app is not installed.
package com.vc.launcher.stubs.device

import com.vc.launcher.logic.gateway.InstalledVcPosVersionGateway
import java.io.File

class FileInstalledVcPosVersionGateway(private val versionFile: File) : InstalledVcPosVersionGateway {
    override fun readInstalledVcPosVersionOrNull(): String? = versionFile.takeIf { it.exists() }?.readText()
}
