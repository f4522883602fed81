// Stand-in for the board's com.norletor.commonframework.SMARTPersistenceStorage: the module type, kept in the global setting "smart_module_type" (a ModuleType name, Education when unset).
package com.norletor.commonframework;

import android.content.Context;
import android.provider.Settings;

public class SMARTPersistenceStorage {
    private final Context context;

    private SMARTPersistenceStorage(Context context) {
        this.context = context;
    }

    public static SMARTPersistenceStorage create(Context context) {
        return new SMARTPersistenceStorage(context);
    }

    public ModuleType getModuleType() {
        String name = Settings.Global.getString(context.getContentResolver(), "smart_module_type");
        for (ModuleType type : ModuleType.values()) {
            if (type.name().equalsIgnoreCase(name)) return type;
        }
        return ModuleType.Education;
    }
}
