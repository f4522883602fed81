/*
 * Panels InfoController animates each time one is displayed.
 */
package com.norletor.smartsignin.fragment.info

interface InfoScreen {
    fun animateInfo()
}
