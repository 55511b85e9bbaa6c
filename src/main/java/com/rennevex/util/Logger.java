/*
 * Wraps android.util.Log with a per-instance tag and one boolean switch per level, and sends
 * warnings and errors that carry an Exception to Crashlytics. Each Logger reads its switches from
 * Log.isLoggable once, at construction. After that, every v/d/i/w/e call checks only the cached
 * flag, so a later change to the system log level takes effect only when initLevels runs again.
 */
package com.rennevex.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;

public class Logger {
    /**
     * These flags are public and writable, so a caller can switch a level on or off after
     * initLevels has set it.
     */
    public boolean verbose = false;
    public boolean debug = false;
    public boolean info = false;
    public boolean warning = false;
    public boolean error = false;
    private static final boolean FORCE_LOG_ENABLED = false;
    private String tag = "unknown";

    /**
     * A tag longer than 20 characters is cut to its first 20, so a 26-character class name is both
     * checked and logged under its 20-character prefix.
     */
    private Logger(String tag) {
        if (tag.length() > 20) {
            this.tag = tag.substring(0, 20);
        } else {
            this.tag = tag;
        }
        initLevels();
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public static Logger getLogger(Class<?> clazz) {
        return getLogger(clazz.getSimpleName());
    }

    public static Logger getLogger(Object obj) {
        return getLogger(obj.getClass());
    }

    /**
     * Android treats a tag as loggable at INFO and above unless a system property sets its level,
     * so verbose and debug normally start false.
     */
    public void initLevels() {
        verbose = Log.isLoggable(tag, Log.VERBOSE);
        debug = Log.isLoggable(tag, Log.DEBUG);
        info = Log.isLoggable(tag, Log.INFO);
        warning = Log.isLoggable(tag, Log.WARN);
        error = Log.isLoggable(tag, Log.ERROR);
    }

    public void v(String msg) {
        v(msg, null);
    }

    public void v(String msg, Throwable t) {
        if (verbose) {
            if (t == null) {
                Log.v(tag, msg);
            } else {
                Log.v(tag, msg, t);
            }
        }
    }

    public void d(String msg) {
        d(msg, (Throwable) null);
    }

    public void d(String msg, Throwable t) {
        if (debug) {
            if (t == null) {
                Log.d(tag, msg);
            } else {
                Log.d(tag, msg, t);
            }
        }
    }

    public void i(String msg) {
        i(msg, null);
    }

    public void i(String msg, Throwable t) {
        if (info) {
            if (t == null) {
                Log.i(tag, msg);
            } else {
                Log.i(tag, msg, t);
            }
        }
    }

    public void w(String msg) {
        w(msg, null);
    }

    /**
     * With a throwable, the warning is not written to logcat at all. It reaches Crashlytics only,
     * and only when the throwable is an Exception.
     */
    public void w(String msg, Throwable t) {
        if (warning) {
            if (t == null) {
                Log.w(tag, msg);
            } else {
                toCrashlytics(Log.WARN, tag, msg, t);
            }
        }
    }

    public void e(String msg) {
        e(msg, null);
    }

    /**
     * With a throwable, the error is written to logcat and is also reported to Crashlytics when it
     * is an Exception.
     */
    public void e(String msg, Throwable t) {
        if (error) {
            if (t == null) {
                Log.e(tag, msg);
            } else {
                Log.e(tag, msg, t);
                toCrashlytics(Log.ERROR, tag, msg, t);
            }
        }
    }

    /**
     * Throwables that are not Exceptions, such as Errors, are dropped here. Otherwise the message
     * enters the Crashlytics log before the exception itself is recorded.
     */
    private void toCrashlytics(int level, String tag, String msg, Throwable t) {
        if (t instanceof Exception) {
            Crashlytics.log(level, tag, msg);
            Crashlytics.logException(t);
        }
    }

    public String getTag() {
        return tag;
    }

    /**
     * Writes one debug entry listing the Intent's action, type, categories, data and each extra,
     * one per line. When there are no extras, a separate "no extras" entry is logged before the
     * dump.
     */
    public void d(String prefix, Intent intent) {
        if (debug) {
            StringBuilder s = new StringBuilder();
            s.append(prefix).append(":\n");
            s.append("Action: ").append(intent.getAction()).append('\n');
            s.append("Type: ").append(intent.getType()).append('\n');
            if (intent.getCategories() != null) {
                s.append("Categories: ").append(Arrays.toString(intent.getCategories().toArray())).append('\n');
            }
            s.append("Data Uri: ").append(intent.getDataString()).append('\n');
            if (intent.getExtras() != null) {
                Bundle b = intent.getExtras();
                for (String key : b.keySet()) {
                    s.append(key).append(": ").append(b.get(key)).append('\n');
                }
            } else {
                Log.d(tag, "no extras");
            }
            Log.d(tag, "intent: " + s.toString());
        }

    }
}
