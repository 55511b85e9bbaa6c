package com.crashlytics.android.core;

/**
 * Stand-in for CrashlyticsCore: the crash reporting service can't be had here; only the builder
 * the app configures it with.
 */
public class CrashlyticsCore {

    public static class Builder {

        /**
         * The flag is ignored here, while in the SDK true turns crash reporting off.
         */
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
