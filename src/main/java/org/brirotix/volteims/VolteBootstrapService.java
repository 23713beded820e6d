/*
 * Runs a short-lived started service that keeps asking CarrierConfigBootstrapReceiver to apply its
 * override, both on telephony broadcasts and subscription changes and on a timer that walks a
 * table of delays. Every path funnels into onTrigger, which applies the override and stops the
 * service once PassportVolteImsService reports the feature bound and the last apply complete.
 * onStartCommand starts or restarts the timer loop, while onCreate and onDestroy pair listener
 * registration with removal. A disabled bootstrap flag stops the service at either entry point.
 */
package org.brirotix.volteims;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionManager;
import android.util.Log;

/**
 * Bootstrap watcher that re-applies the carrier override on a timed schedule.
 * Triggers on carrier-config changed, SIM state changed, default subscription changed,
 * subscription changes, and on a backoff schedule (0s, 1.5s, 4s, 8s...) up to 55s.
 *
 * Stops itself once the feature is bound and the last apply is complete.
 */
public final class VolteBootstrapService extends Service {
    private static final String TAG = "PassportVolteBootSvc";

    // Backoff timeline (ms)
    private static final long[] RETRY_DELAYS_MS = new long[] {
            0L, 1500L, 4000L, 8000L, 15000L, 25000L, 40000L, 55000L
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Index of the next table entry; reset to 0 on each start command.
     */
    private int stepIndex = 0;
    /**
     * Set only after registerReceiver succeeds, so onDestroy never unregisters a receiver that was
     * never registered.
     */
    private boolean receiversRegistered = false;

    private final BroadcastReceiver dynamicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // A null intent still triggers, labelled dyn:null.
            String action = intent != null ? intent.getAction() : "null";
            onTrigger("dyn:" + action);
        }
    };

    private SubscriptionManager subscriptionManager;
    private final SubscriptionManager.OnSubscriptionsChangedListener subListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
        @Override
        public void onSubscriptionsChanged() {
            onTrigger("sub_changed");
        }
    };

    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // Nudge override on schedule
            onTrigger("timer_" + stepIndex);
            // Incremented after the trigger so the reason names this run's index, and so the gap
            // below always has a previous entry to subtract.
            stepIndex++;

            // Stop if the feature service is bound and the carrier config has been applied
            if (PassportVolteImsService.isFeatureBound() && CarrierConfigBootstrapReceiver.isLastApplyComplete()) {
                Log.i(TAG, "PassportVolteImsService bound and CarrierConfig verified; stopping watcher");
                stopSelf();
                return;
            }

            if (stepIndex < RETRY_DELAYS_MS.length) {
                // After the run at index 1, stepIndex is 2 and the next gap is 4000 - 1500 = 2500
                // ms; the 500 ms floor applies only to close or decreasing entries.
                long next = RETRY_DELAYS_MS[stepIndex] - RETRY_DELAYS_MS[stepIndex - 1];
                handler.postDelayed(this, Math.max(500L, next));
            } else {
                // cap reached; stop the watcher
                Log.i(TAG, "Bootstrap retry window finished; stopping watcher");
                // Reached after the run at index 7, when stepIndex becomes 8.
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Register dynamic receivers
        try {
            IntentFilter f = new IntentFilter();
            f.addAction(CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED);
            f.addAction("android.intent.action.SIM_STATE_CHANGED");
            f.addAction("android.telephony.action.DEFAULT_SUBSCRIPTION_CHANGED");
            registerReceiver(dynamicReceiver, f);
            receiversRegistered = true;
        } catch (Exception e) {
            Log.w(TAG, "registerReceiver err=" + e.getClass().getSimpleName());
        }
        // Register subscription changes
        try {
            subscriptionManager = SubscriptionManager.from(this);
            if (subscriptionManager != null) {
                subscriptionManager.addOnSubscriptionsChangedListener(subListener);
            }
        } catch (Exception e) {
            Log.w(TAG, "addOnSubscriptionsChangedListener err=" + e.getClass().getSimpleName());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (CarrierConfigBootstrapReceiver.isBootstrapDisabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Kick the retry loop
        handler.removeCallbacks(retryRunnable);
        stepIndex = 0;
        handler.post(retryRunnable);
        return START_STICKY;
    }

    private void onTrigger(String reason) {
        if (CarrierConfigBootstrapReceiver.isBootstrapDisabled(this)) {
            stopSelf();
            return;
        }
        CarrierConfigBootstrapReceiver.applyOverrideIfNeeded(this, reason, false);
        // If bound and applied now, close shop
        if (PassportVolteImsService.isFeatureBound() && CarrierConfigBootstrapReceiver.isLastApplyComplete()) {
            handler.removeCallbacks(retryRunnable);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending callback, so no retry fires after destruction.
        handler.removeCallbacksAndMessages(null);
        if (receiversRegistered) {
            try { unregisterReceiver(dynamicReceiver); } catch (Exception ignore) {}
            receiversRegistered = false;
        }
        if (subscriptionManager != null) {
            try { subscriptionManager.removeOnSubscriptionsChangedListener(subListener); } catch (Exception ignore) {}
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
