// Stand-in for the board's com.norletor.commonframework.hardware.settings.LogWrapper: formatted logcat output with a tag, a prefix and a minimum level.
package com.norletor.commonframework.hardware.settings;

import android.util.Log;

public class LogWrapper {
    private String tag = "HardwareSetting";
    private String prefix = "";
    private int minLevel = Log.DEBUG;

    public LogWrapper withTag(String tag) {
        this.tag = tag;
        return this;
    }

    public LogWrapper withPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public LogWrapper withMinLogLevel(int level) {
        this.minLevel = level;
        return this;
    }

    public void d(String format, Object... args) {
        log(Log.DEBUG, format, args);
    }

    public void w(String format, Object... args) {
        log(Log.WARN, format, args);
    }

    public void e(String format, Object... args) {
        log(Log.ERROR, format, args);
    }

    private void log(int level, String format, Object... args) {
        if (level >= minLevel) Log.println(level, tag, prefix + String.format(format, args));
    }
}
