/*
 * Gives the fractional days from date to this, so 36 hours gives 1.5.
 */
package com.norletor.smartsignin.utils

import java.util.Date

fun Date.daysBetweenTwoDates(date:Date) : Double{
    val diffInMillis=this.time-date.time
    return diffInMillis.toDouble()/(1000*60*60*24)
}
