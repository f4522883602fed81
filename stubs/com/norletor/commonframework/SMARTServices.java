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

    /** Takes the no-touch regions and overlay windows apps register; the stand-in board filters no touches. */
    public static final class InputFilter extends ISMARTInputFilter.Stub {
        @Override
        public NoTouchRegionHandle addNoTouchRegion(IBinder windowToken, String packageName) {
            return new NoTouchRegionHandle();
        }

        @Override
        public void updateNoTouchRegion(NoTouchRegionHandle handle, NoTouchRegion region) {
        }

        @Override
        public void removeNoTouchRegion(NoTouchRegionHandle handle) {
        }

        @Override
        public void registerOverlayWindowHolder(ISMARTOverlayWindowHolder holder) {
        }

        @Override
        public void unregisterOverlayWindowHolder(ISMARTOverlayWindowHolder holder) {
        }

        @Override
        public void addOverlay(IBinder windowToken) {
        }

        @Override
        public void removeOverlay(IBinder windowToken) {
        }
    }

    /** Takes the home button mode; the stand-in board has no home button to hide. */
    public static final class IOControl extends ISMARTIOControlBSqService.Stub {
        @Override
        public void setHomeButtonMode(int mode, String packageName) {
        }
    }
}
