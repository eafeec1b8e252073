/*
 * Loads the network app list for this activity's application context. Because it is suspend, it
 * must be called from a coroutine.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.AppInfo
import com.belvetec.ang.util.AppManagerUtil

internal suspend fun SvoyaSetActivity.loadNetworkApps(): ArrayList<AppInfo> =
    AppManagerUtil.loadNetworkAppList(applicationContext)
