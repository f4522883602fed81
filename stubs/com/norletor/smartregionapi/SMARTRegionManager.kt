// Stand-in for the maker's smartregionapi library (not served): server URLs and region from a setting that points at this machine.
package com.norletor.smartregionapi

import android.content.Context
import android.provider.Settings
import java.util.Locale

/**
 * The base URL comes from Settings.Global "smart_region_base_url", else the JVM property
 * "smartregion.base.url" (which the identity-server stand-in sets when it starts), else
 * http://127.0.0.1:8642. Every server of the region is that one host. The region comes from
 * Settings.Global "smart_region", else the default locale's country.
 */
class SMARTRegionManager(private val context: Context) : IRegionService {
    override fun getURL(key: String): String? {
        if (key !in KEYS) return null
        val base = Settings.Global.getString(context.contentResolver, BASE_URL_SETTING)
            ?: System.getProperty(BASE_URL_PROPERTY)
            ?: DEFAULT_BASE_URL
        return base.trimEnd('/') + "/"
    }

    val region: String?
        get() = Settings.Global.getString(context.contentResolver, REGION_SETTING)
            ?: Locale.getDefault().country.lowercase(Locale.US)

    companion object {
        const val BASE_URL_SETTING = "smart_region_base_url"
        const val BASE_URL_PROPERTY = "smartregion.base.url"
        const val REGION_SETTING = "smart_region"
        const val DEFAULT_BASE_URL = "http://127.0.0.1:8642"
        private val KEYS = setOf("id", "entitlement", "myaccount")
    }
}
