package com.MiraLor.coldplay.allsongsoffline;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The Android host's part in the audio cache tests: binding AudioCacheService as a client does,
 * and running each service it starts.
 */
final class Host {

    private Host() {
    }

    static AudioCacheService bindAudioCache() {
        // AsyncTasks run at once; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only created, never started: the tests call onStartCommand themselves.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>)
                controller.get().onBind(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
        return binder.getService();
    }

    /**
     * Runs the next service that the app started, which must be of the given class, and delivers
     * what it broadcasts.
     */
    static Intent runNext(Class<? extends IntentService> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(intent);
        // Comparing class names catches a service started out of order and names both classes.
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        Robolectric.buildIntentService(expected, intent).create().handleIntent();
        // Delivers whatever the service posted to the main looper, including its broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }
}
