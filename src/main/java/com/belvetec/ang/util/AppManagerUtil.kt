/*
 * Builds, on the IO dispatcher, the list of installed apps that request network access, giving
 * each app's label, package name and icon.
 */
package com.belvetec.ang.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.belvetec.ang.dto.AppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppManagerUtil {
    /** Installed apps that request the INTERNET permission, the only ones a tunnel can route. */
    suspend fun loadNetworkAppList(context: Context): ArrayList<AppInfo> = withContext(Dispatchers.IO) {
        val packageManager = context.packageManager
        // GET_PERMISSIONS fills in requestedPermissions; a package that requests none has a null
        // array and is filtered out.
        packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            .filter { it.requestedPermissions?.contains(Manifest.permission.INTERNET) == true }
            .mapNotNullTo(ArrayList()) { info ->
                val application = info.applicationInfo ?: return@mapNotNullTo null
                AppInfo(application.loadLabel(packageManager).toString(), info.packageName, application.loadIcon(packageManager))
            }
    }
}
