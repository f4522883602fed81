// Run harness, not a maker class: makes context.getSystemService("SMARTPersonalizationService" | "SMARTInputFilter" | "SMARTIOControlBSqService") return the board OS stand-in binders on a plain Android runtime (Robolectric).
package com.norletor.commonframework;

import android.app.SystemServiceRegistry;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ISMARTIOControlBSqService;
import android.os.ISMARTInputFilter;
import android.os.ISMARTOverlayWindowHolder;
import android.os.ISMARTPersonalizationService;

import com.norletor.commonframework.input.NoTouchRegion;
import com.norletor.commonframework.input.NoTouchRegionHandle;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class SMARTServices {
    private SMARTServices() {}

    /**
     * Boots the stand-in board (the owner in front, no other users) and registers its services. Call it before the
     * app starts, in the run and in each test: the registration and the users outlive a Robolectric test.
     */
    public static void install(Context context) {
        SMARTPersonalizationService.reset();
        register("SMARTPersonalizationService", new Personalization(context.getApplicationContext()));
        register("SMARTInputFilter", new InputFilter());
        register("SMARTIOControlBSqService", new IOControl());
    }

    // SystemServiceRegistry takes new services only while its class initialises; the flag opens it for the call.
    private static void register(String name, IBinder binder) {
        try {
            Field initializing = SystemServiceRegistry.class.getDeclaredField("sInitializing");
            initializing.setAccessible(true);
            initializing.setBoolean(null, true);
            try {
                SystemServiceRegistry.registerStaticService(name, IBinder.class, () -> binder);
            } finally {
                initializing.setBoolean(null, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot register " + name, e);
        }
    }

    static final class Personalization extends ISMARTPersonalizationService.Stub {
        private final Context context;

        Personalization(Context context) {
            this.context = context;
        }

        @Override
        public boolean needLogout() {
            return SMARTPersonalizationService.needLogout();
        }

        @Override
        public int logout() {
            return SMARTPersonalizationService.logout(context);
        }

        @Override
        public Bundle getUserOptions() {
            return SMARTPersonalizationService.currentOptions();
        }
    }

    /** Keeps the no-touch regions and overlay windows apps register. */
    public static final class InputFilter extends ISMARTInputFilter.Stub {
        private final Map<NoTouchRegionHandle, NoTouchRegion> regions = new LinkedHashMap<>();
        private final Set<IBinder> overlays = new LinkedHashSet<>();
        private final Set<ISMARTOverlayWindowHolder> holders = new LinkedHashSet<>();

        @Override
        public synchronized NoTouchRegionHandle addNoTouchRegion(IBinder windowToken, String packageName) {
            NoTouchRegionHandle handle = new NoTouchRegionHandle();
            regions.put(handle, null);
            return handle;
        }

        @Override
        public synchronized void updateNoTouchRegion(NoTouchRegionHandle handle, NoTouchRegion region) {
            if (regions.containsKey(handle)) regions.put(handle, region);
        }

        @Override
        public synchronized void removeNoTouchRegion(NoTouchRegionHandle handle) {
            regions.remove(handle);
        }

        @Override
        public synchronized void registerOverlayWindowHolder(ISMARTOverlayWindowHolder holder) {
            holders.add(holder);
        }

        @Override
        public synchronized void unregisterOverlayWindowHolder(ISMARTOverlayWindowHolder holder) {
            holders.remove(holder);
        }

        @Override
        public synchronized void addOverlay(IBinder windowToken) {
            overlays.add(windowToken);
        }

        @Override
        public synchronized void removeOverlay(IBinder windowToken) {
            overlays.remove(windowToken);
        }
    }

    /** Keeps the home button mode last set. */
    public static final class IOControl extends ISMARTIOControlBSqService.Stub {
        private volatile int homeButtonMode = HomeButtonMode.VISIBLE;

        @Override
        public void setHomeButtonMode(int mode, String packageName) {
            homeButtonMode = mode;
        }
    }
}
