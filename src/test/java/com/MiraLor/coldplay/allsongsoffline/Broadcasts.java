/*
 * Records the app's local broadcasts of chosen actions, so tests can check which arrived and in
 * what order and read the extras of the last one. listen must be called before the code that
 * broadcasts. Each query idles the main looper first, since local broadcasts are handed out from
 * it.
 */
package com.MiraLor.coldplay.allsongsoffline;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the app's local broadcasts of the given actions, on a LocalBroadcastManager made anew
 * for each test.
 */
final class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<>();

    static Broadcasts listen(String... actions) throws Exception {
        // Clearing LocalBroadcastManager's static instance by reflection drops receivers from
        // earlier tests, so getInstance builds a new manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);

        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter matches only intents whose categories it contains all of, so adding the default
        // category lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * The actions received so far, in order, once the main looper has delivered them.
     */
    List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * The last broadcast of the action.
     */
    Intent last(String action) {
        Intent last = null;
        actions();
        for (Intent intent : received) {
            // A later match overwrites an earlier one, so the result is the most recent, or null
            // if none arrived.
            if (intent.getAction().equals(action)) {
                last = intent;
            }
        }
        return last;
    }
}
