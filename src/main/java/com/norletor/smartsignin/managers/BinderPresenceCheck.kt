package com.norletor.smartsignin.managers

import android.os.IBinder
import java.util.Optional

/**
 * An object to check whether an optional binder is present.
 */
internal object BinderPresenceCheck : (Optional<IBinder>) -> Boolean {
    
    
    /**
     * An empty Optional gives false, and any held binder gives true.
     */
    override operator fun invoke(it: Optional<IBinder>): Boolean =
            it.isPresent
}
