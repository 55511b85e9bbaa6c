package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's CallbackManager: the sign-in service can't be had here; as in
 * the SDK, activity results are handed to the callback registered for their request code.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new Impl();
        }
    }

    class Impl implements CallbackManager {
        private final Map<Integer, Callback> callbacks = new HashMap<>();

        public interface Callback {
            boolean onActivityResult(int resultCode, Intent data);
        }

        public void registerCallback(int requestCode, Callback callback) {
            callbacks.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Callback callback = callbacks.get(requestCode);
            return callback != null && callback.onActivityResult(resultCode, data);
        }
    }
}
