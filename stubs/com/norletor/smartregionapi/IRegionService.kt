// Stand-in for the maker's smartregionapi library (not served): the board's region service.
package com.norletor.smartregionapi

interface IRegionService {
    /** Base URL (ending in "/") of the named server: "id", "entitlement" or "myaccount"; null for any other name. */
    fun getURL(key: String): String?
}
