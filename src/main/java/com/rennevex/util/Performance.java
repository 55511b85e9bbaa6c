/*
 * Offers timing requests that log start, mark and end events with elapsed milliseconds under the
 * "performance" tag, plus a request that does nothing. start returns the shared do-nothing
 * instance for every call, so callers' mark and end calls have no effect.
 */
package com.rennevex.util;

import android.text.TextUtils;

public class Performance {
    private static Logger log = Logger.getLogger("performance");
    private static Request nullRequest = new NullRequest();

    private Performance() {
    }

    public static interface Request {
        public void mark();

        public void end();
    }

    public static class NullRequest implements Request {

        @Override
        public void mark() {
        }

        @Override
        public void end() {
        }
    }

    public static class LoggedRequest implements Request {
        private final String tagWithAdditional;
        private final long startTime;

        /**
         * Elapsed time is measured from construction, so each mark reports the total since start:
         * marks at 40 and 90 ms log 40 and 90, not 50.
         */
        public LoggedRequest(String tag, String additional) {
            if (TextUtils.isEmpty(additional)) {
                tagWithAdditional = tag;
            } else {
                tagWithAdditional = tag + " " + additional;
            }
            startTime = System.currentTimeMillis();
            log.d("start " + tagWithAdditional);
        }

        @Override
        public void mark() {
            log.d("mark " + tagWithAdditional + ": " + elapsed());
        }

        @Override
        public void end() {
            log.d("end " + tagWithAdditional + ": " + elapsed());
        }

        public long elapsed() {
            return System.currentTimeMillis() - startTime;
        }
    }


    public static Request start(String tag, String additional) {
        return nullRequest;
    }

}
