/*
 * Implements an Android ImsService for slot 0 that connects a modem-side backend
 * (RilImsCoreClient) to the telephony framework's MmTel, registration and config interfaces.
 * Creating the MmTel feature or enabling IMS starts the backend once and registers a
 * carrier-config receiver. BackendBridge receives the backend's callbacks: call events go into
 * CallStateEngine, and connection or registration changes post a resync to the main thread.
 * syncFrameworkRegistrationAndCapabilities is the one place that turns the modem's last
 * registration state and LTE voice flag into framework registration callbacks and published
 * capabilities. It is rerun at several delays after binding. A static activeInstance lets other
 * code check binding and force a refresh, and dump writes diagnostics, optionally running an
 * external probe.
 */
package org.brirotix.volteims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.telephony.ims.ImsReasonInfo;
import android.telephony.ims.ImsService;
import android.telephony.ims.feature.ImsFeature;
import android.telephony.ims.feature.MmTelFeature;
import android.telephony.ims.stub.ImsConfigImplBase;
import android.telephony.ims.stub.ImsFeatureConfiguration;
import android.telephony.ims.stub.ImsRegistrationImplBase;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class PassportVolteImsService extends ImsService {

    private static final String TAG = "PassportVolteIms";

    /**
     * Provisioning config keys; onCreate seeds them in configInts and getConfigInt falls back to
     * the same values.
     */
    private static final int KEY_VOLTE_PROVISIONING_STATUS = 10;
    private static final int KEY_VT_PROVISIONING_STATUS = 11;
    private static final int KEY_WFC_PROVISIONING_STATUS = 28;

    /**
     * Set only by ensureBackendStarted and cleared only in onDestroy; volatile because the static
     * helpers read it from whatever thread calls them.
     */
    private volatile boolean backendStarted;
    private volatile PassportMmTelFeature mmTelFeature;
    /**
     * Published by ensureBackendStarted and cleared in onDestroy only while it still points at the
     * destroyed instance, so a newer instance is not unset by an older one's teardown.
     */
    private static volatile PassportVolteImsService activeInstance;

    /**
     * True only once a service has started its backend and created its MmTel feature.
     */
    static boolean isFeatureBound() {
        PassportVolteImsService instance = activeInstance;
        return instance != null && instance.mmTelFeature != null;
    }

    /**
     * Returns "no_active_service" unless an instance exists with a started backend; otherwise
     * requests a refresh and queues a main-thread sync.
     */
    static String triggerActiveInstanceRefresh() {
        PassportVolteImsService instance = activeInstance;
        if (instance == null || instance.rilClient == null || !instance.backendStarted) {
            return "no_active_service";
        }
        instance.rilClient.requestImmediateRefresh();
        instance.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                instance.syncFrameworkRegistrationAndCapabilities();
            }
        });
        // These values are read right after the refresh request, not after the posted sync has
        // run.
        return "refresh_requested"
                + ":connected=" + instance.rilClient.isConnected()
                + ",reg=" + instance.rilClient.getLastRegState()
                + ",voiceLte=" + instance.rilClient.isLastVoiceEnabledOnLte();
    }

    /**
     * All syncs are posted to this main-looper handler, so registration callbacks are issued from
     * one thread in order; onDestroy empties its queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Provisioning ints written by setConfig and read by getConfigInt; entries are never removed.
     */
    private final Map<Integer, Integer> configInts = new ConcurrentHashMap<>();
    private final ImsRegistrationImplBase registrationImpl = new ImsRegistrationImplBase();
    /**
     * Stays -1 until the first sync whose registration callback does not throw; afterwards holds
     * the value that was published, for dump only.
     */
    private volatile int lastPublishedFrameworkReg = -1;

    private RilImsCoreClient rilClient;
    private CallStateEngine callEngine;
    /**
     * Stays false if registerReceiver throws, so the next ensureBackendStarted call tries again.
     */
    private volatile boolean guardRegistered;
    private volatile String selinuxIdentity = "unknown";

    /**
     * On carrier-config or SIM-state broadcasts, re-applies the carrier config override unless
     * bootstrap is disabled; a null intent is tagged "svc_guard:null".
     */
    private final BroadcastReceiver carrierConfigGuardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CarrierConfigBootstrapReceiver.isBootstrapDisabled(PassportVolteImsService.this)) {
                return;
            }
            String action = intent != null ? intent.getAction() : "null";
            CarrierConfigBootstrapReceiver.applyOverrideIfNeeded(
                    PassportVolteImsService.this,
                    "svc_guard:" + action,
                    false);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Read once and reused in logs and dump.
        selinuxIdentity = readSelinuxIdentity();

        // Provide a conservative, stable baseline config snapshot (avoid null).
        configInts.put(KEY_VOLTE_PROVISIONING_STATUS, 1);
        configInts.put(KEY_VT_PROVISIONING_STATUS, 0);
        configInts.put(KEY_WFC_PROVISIONING_STATUS, 0);

        // The client is only constructed here; it is started later by ensureBackendStarted.
        rilClient = new RilImsCoreClient(LocalSocketTransport::new, new BackendBridge());
        // The incoming-call handler reads mmTelFeature when the call arrives; with no feature
        // bound there is nothing to ring, so the session is rejected with
        // CODE_LOCAL_IMS_SERVICE_DOWN.
        callEngine = new CallStateEngine(rilClient, (session, isVideoCall) -> {
            PassportMmTelFeature feature = mmTelFeature;
            if (feature != null) {
                feature.dispatchIncomingCall(session, isVideoCall);
            } else {
                session.rejectIncoming(ImsReasonInfo.CODE_LOCAL_IMS_SERVICE_DOWN);
            }
        });
        Log.i(TAG, "onCreate " + selinuxIdentity);
    }

    /**
     * Synchronized so createMmTelFeature and enableIms arriving together start the client only
     * once; activeInstance is reassigned on every call, even when already started.
     */
    private synchronized void ensureBackendStarted() {
        activeInstance = this;
        if (!backendStarted && rilClient != null) {
            backendStarted = true;
            rilClient.start();
            Log.i(TAG, "backendStarted " + selinuxIdentity);
            // Once the backend starts, the override is applied on the main thread, tagged
            // "ims_service_bound".
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!CarrierConfigBootstrapReceiver.isBootstrapDisabled(PassportVolteImsService.this)) {
                        CarrierConfigBootstrapReceiver.applyOverrideIfNeeded(
                                PassportVolteImsService.this,
                                "ims_service_bound",
                                false);
                    }
                }
            });
        }
        // Checked apart from backendStarted, so a failed receiver registration is retried even
        // when the backend is already running.
        if (!guardRegistered) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.telephony.action.CARRIER_CONFIG_CHANGED");
                filter.addAction("android.intent.action.SIM_STATE_CHANGED");
                registerReceiver(carrierConfigGuardReceiver, filter);
                guardRegistered = true;
            } catch (Exception e) {
                Log.w(TAG, "guard register err=" + e.getClass().getSimpleName());
            }
        }
    }

    @Override
    public void onDestroy() {
        // Teardown runs in this order: unregister the receiver, stop the backend, drop the
        // feature, clear the static instance, then drop queued work.
        if (guardRegistered) {
            try {
                unregisterReceiver(carrierConfigGuardReceiver);
            } catch (Exception ignored) {
            }
            guardRegistered = false;
        }
        if (backendStarted && rilClient != null) {
            rilClient.stop();
            backendStarted = false;
        }
        mmTelFeature = null;
        if (activeInstance == this) {
            activeInstance = null;
        }
        // A null token removes every pending runnable, including the 300 ms and 1000 ms delayed
        // syncs, so none runs after destroy.
        mainHandler.removeCallbacksAndMessages(null);
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public ImsFeatureConfiguration querySupportedImsFeatures() {
        // Only MmTel on slot 0 is advertised, matching the slotId checks in the other entry
        // points.
        ImsFeatureConfiguration.Builder builder = new ImsFeatureConfiguration.Builder();
        builder.addFeature(0, ImsFeature.FEATURE_MMTEL);
        return builder.build();
    }

    @Override
    public void readyForFeatureCreation() {
        Log.i(TAG, "readyForFeatureCreation");
    }

    @Override
    public MmTelFeature createMmTelFeature(int slotId) {
        Log.i(TAG, "createMmTelFeature slotId=" + slotId);
        // Any other slot gets no feature and does not start the backend.
        if (slotId != 0) return null;
        ensureBackendStarted();
        // On a repeat call the existing feature is reused and marked ready at once, then marked
        // again in the posted runnable below.
        PassportMmTelFeature feature = mmTelFeature;
        if (feature == null) {
            feature = new PassportMmTelFeature(this, callEngine, mainHandler, new Runnable() {
                @Override
                public void run() {
                    syncFrameworkRegistrationAndCapabilities();
                }
            });
            mmTelFeature = feature;
        } else {
            feature.markReadyPostSetup();
        }
        final PassportMmTelFeature finalFeature = feature;
        // The state is republished right after returning, then at 300 ms and 1000 ms. Each pass
        // recomputes from the client, so repeats only re-send the same registration callback and
        // capabilities.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                finalFeature.markReadyPostSetup();
                syncFrameworkRegistrationAndCapabilities();
            }
        });
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncFrameworkRegistrationAndCapabilities();
            }
        }, 300L);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncFrameworkRegistrationAndCapabilities();
            }
        }, 1000L);
        return feature;
    }

    @Override
    public ImsConfigImplBase getConfig(int slotId) {
        // The same config object serves every slot.
        return configImpl;
    }

    @Override
    public ImsRegistrationImplBase getRegistration(int slotId) {
        // Same three-pass sync schedule as createMmTelFeature, so the registration object returned
        // here is brought up to date soon after it is handed out.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                syncFrameworkRegistrationAndCapabilities();
            }
        });
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncFrameworkRegistrationAndCapabilities();
            }
        }, 300L);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncFrameworkRegistrationAndCapabilities();
            }
        }, 1000L);
        return registrationImpl;
    }

    @Override
    public void enableIms(int slotId) {
        Log.i(TAG, "enableIms slotId=" + slotId);
        if (slotId != 0) {
            return;
        }
        // enableIms also starts the backend, so IMS can come up even if createMmTelFeature has not
        // run yet.
        ensureBackendStarted();
        // This flag gates what the framework sees: while false, every sync reports deregistered.
        callEngine.setFrameworkEnabled(true);
        if (rilClient != null) {
            rilClient.requestImmediateRefresh();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                syncFrameworkRegistrationAndCapabilities();
            }
        });
        // A second sync at 500 ms gives the refresh requested above time to update the client's
        // cached state.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncFrameworkRegistrationAndCapabilities();
            }
        }, 500L);
    }

    @Override
    public void disableIms(int slotId) {
        Log.i(TAG, "disableIms slotId=" + slotId);
        if (slotId != 0) {
            return;
        }
        // Only the framework flag is cleared; the backend keeps running and the engine still
        // receives modem state.
        callEngine.setFrameworkEnabled(false);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                syncFrameworkRegistrationAndCapabilities();
            }
        });
    }

    /**
     * Keeps two views. The engine gets the modem state whenever the backend is connected, and the
     * framework gets it only if IMS is also enabled. For example, rilReg=1, voiceLte=true,
     * connected, disabled gives the engine (1, true) while the framework gets 2 and
     * onDeregistered.
     */
    private void syncFrameworkRegistrationAndCapabilities() {
        if (callEngine == null || rilClient == null) {
            return;
        }
        int rilReg = rilClient.getLastRegState();
        boolean voiceLte = rilClient.isLastVoiceEnabledOnLte();
        // If the backend was never started or is disconnected, the state becomes 2 and LTE voice
        // false, whatever the client last cached.
        boolean backendConnected = backendStarted && rilClient.isConnected();
        // Modem states: 1 = registered, 3 = registering, 2 = not registered
        callEngine.updateModemRegistrationAndCapability(backendConnected ? rilReg : 2,
                backendConnected && voiceLte);
        // Any value other than 1 or 3, including 2 or an unexpected code, falls through to the
        // deregistered branch.
        int frameworkReg = (callEngine.isFrameworkEnabled() && backendConnected) ? rilReg : 2;
        try {
            if (frameworkReg == 1) {
                registrationImpl.onRegistered(ImsRegistrationImplBase.REGISTRATION_TECH_LTE);
            } else if (frameworkReg == 3) {
                registrationImpl.onRegistering(ImsRegistrationImplBase.REGISTRATION_TECH_LTE);
            } else {
                registrationImpl.onDeregistered(new ImsReasonInfo(ImsReasonInfo.CODE_LOCAL_NOT_REGISTERED, 0,
                        "ims_not_registered"));
            }
            // Updated only when the callback did not throw, so a failure leaves the previous value
            // in dump.
            lastPublishedFrameworkReg = frameworkReg;
        } catch (Exception e) {
            Log.w(TAG, "registration sync err=" + e.getClass().getSimpleName());
        }
        // Capabilities are published even if the registration callback failed above.
        PassportMmTelFeature feature = mmTelFeature;
        if (feature != null) {
            feature.publishCurrentCapabilities();
        }
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("PASSPORT_VOLTE_IMS_V1");
        writer.println("version=2.3-passport-volte");
        writer.println("identity=" + selinuxIdentity);
        writer.println("bootstrap=" + CarrierConfigBootstrapReceiver.getLastBootstrapSummary());
        writer.println("backendStarted=" + backendStarted);
        if (rilClient != null) {
            writer.println("rilConnected=" + rilClient.isConnected()
                    + " rildPid=" + rilClient.getLastPeerPid()
                    + " modemRegState=" + rilClient.getLastRegState()
                    + " modemVoiceLte=" + rilClient.isLastVoiceEnabledOnLte()
                    + " serviceSummary=" + rilClient.getLastServiceSummary());
            writer.println("counters tx=" + rilClient.getTxCount()
                    + " rxSol=" + rilClient.getRxSolicitedCount()
                    + " rxUnsol=" + rilClient.getRxUnsolCount()
                    + " reconnects=" + rilClient.getReconnectCount());
        }
        if (callEngine != null) {
            writer.println("engine frameworkEnabled=" + callEngine.isFrameworkEnabled()
                    + " voiceCapConfigured=" + callEngine.isVoiceCapabilityConfigured()
                    + " voiceImsReady=" + callEngine.isVoiceImsReady()
                    + " activeSessions=" + callEngine.getActiveSessionCount()
                    + " publishedFrameworkReg=" + lastPublishedFrameworkReg);
        }
        PassportMmTelFeature feature = mmTelFeature;
        writer.println("mmTelFeatureCreated=" + (feature != null)
                + " featureReadyCalled=" + (feature != null && feature.isFeatureReadyCalled()));
        // The probe is run only when some argument equals "--qmi-probe" exactly; a null args array
        // is treated as none.
        boolean qmiProbeRequested = false;
        if (args != null) {
            for (String arg : args) {
                if ("--qmi-probe".equals(arg)) {
                    qmiProbeRequested = true;
                    break;
                }
            }
        }
        if (qmiProbeRequested) {
            dumpOnDemandQmiProbe(writer);
        }
        if (rilClient != null) {
            List<String> events = rilClient.getRecentEventsSnapshot();
            writer.println("recentEventsCount=" + events.size());
            // Prints at most the last 80 events, for example indices 20 to 99 of 100, while the
            // count line above gives the full size; each event is passed through redactPii.
            int startAt = Math.max(0, events.size() - 80);
            for (int i = startAt; i < events.size(); i++) {
                writer.println("event=" + RilImsWire.redactPii(events.get(i)));
            }
        }
    }

    /**
     * Runs a native executable from the app's native library directory with "--probe-all", with
     * stderr merged into stdout. A daemon thread drains the output so the child cannot stall on a
     * full pipe while this thread waits.
     */
    private void dumpOnDemandQmiProbe(PrintWriter writer) {
        Process proc = null;
        try {
            String libDir = getApplicationInfo().nativeLibraryDir;
            String path = libDir + "/libimsa_probe.so";
            ProcessBuilder pb = new ProcessBuilder(path, "--probe-all");
            pb.redirectErrorStream(true);
            proc = pb.start();
            final Process finalProc = proc;
            final StringBuilder out = new StringBuilder();
            Thread grabber = new Thread(new Runnable() {
                @Override
                public void run() {
                    try (InputStream in = finalProc.getInputStream()) {
                        byte[] buf = new byte[2048];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            synchronized (out) {
                                // The limit is checked before appending, so output can exceed
                                // 65536 chars by up to one 2048-byte chunk. Later chunks are still
                                // read but dropped, which keeps the pipe drained.
                                if (out.length() < 65536) {
                                    out.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }, "volte-qmi-dump");
            grabber.setDaemon(true);
            grabber.start();
            // Waits up to 15 seconds, then force-kills and allows 1 more second; the join below
            // gives the reader another second to finish.
            boolean done = proc.waitFor(15, TimeUnit.SECONDS);
            if (!done) {
                proc.destroyForcibly();
                proc.waitFor(1, TimeUnit.SECONDS);
            }
            grabber.join(1000);
            String captured;
            synchronized (out) {
                captured = out.toString();
            }
            // Output is split on LF or CRLF; blank lines are skipped and the rest are trimmed and
            // redacted.
            for (String line : captured.split("\\r?\\n")) {
                String clean = line.trim();
                if (!clean.isEmpty()) {
                    writer.println("qmi_probe=" + RilImsWire.redactPii(clean));
                }
            }
        } catch (Exception e) {
            writer.println("qmi_probe_err=" + e.getClass().getSimpleName());
        } finally {
            // Also kills the child if an exception left it running, for example an interrupted
            // wait.
            if (proc != null && proc.isAlive()) {
                proc.destroyForcibly();
            }
        }
    }

    /**
     * Reads up to 128 bytes of the process's SELinux context and strips trailing NUL, LF and CR
     * bytes. On an empty read or any exception, the domain is reported as "unknown"; uid and pid
     * are always included.
     */
    private static String readSelinuxIdentity() {
        try (FileInputStream in = new FileInputStream("/proc/self/attr/current")) {
            byte[] buf = new byte[128];
            int len = in.read(buf);
            if (len > 0) {
                while (len > 0 && (buf[len - 1] == 0 || buf[len - 1] == '\n' || buf[len - 1] == '\r')) {
                    len--;
                }
                return "uid=" + android.os.Process.myUid() + " pid=" + android.os.Process.myPid()
                        + " domain=" + new String(buf, 0, len, StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
        }
        return "uid=" + android.os.Process.myUid() + " pid=" + android.os.Process.myPid() + " domain=unknown";
    }

    // --- ImsConfigImplBase: provisioning values kept in memory, with fixed defaults for the known keys ---
    private final ImsConfigImplBase configImpl = new ImsConfigImplBase() {
        @Override
        public int getConfigInt(int key) {
            // A stored value always wins. The fallbacks repeat the onCreate seeds and apply only
            // if a key is absent; any other unset key returns -1.
            Integer v = configInts.get(key);
            if (v != null) {
                return v;
            }
            if (key == KEY_VOLTE_PROVISIONING_STATUS) {
                return 1;
            }
            if (key == KEY_VT_PROVISIONING_STATUS || key == KEY_WFC_PROVISIONING_STATUS) {
                return 0;
            }
            return -1;
        }

        @Override
        public int setConfig(int key, int value) {
            // Any key is accepted and overwrites the seeded defaults; it always returns 0.
            configInts.put(key, value);
            return 0;
        }

        @Override
        public int setConfig(int key, String value) {
            // String values are not stored; this always returns 0.
            return 0;
        }
    };

    /**
     * Receives the client's callbacks. Connection and registration changes only post a main-thread
     * sync, while call-list, ringback and supplementary-service events go straight to the engine
     * on the calling thread.
     */
    private final class BackendBridge implements RilImsCoreClient.Listener {
        @Override
        public void onBackendConnectionChanged(boolean connected, int peerPid) {
            // On disconnect the engine is told first; the posted sync then sees isConnected false
            // and pushes state 2 to both views.
            if (!connected && callEngine != null) {
                callEngine.onBackendDisconnected();
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    syncFrameworkRegistrationAndCapabilities();
                }
            });
        }

        @Override
        public void onRegistrationAndCapabilityChanged(int regState, boolean voiceEnabledOnLte, String summary) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    syncFrameworkRegistrationAndCapabilities();
                }
            });
        }

        @Override
        public void onCallListSnapshot(List<RilImsWire.DriverCall> calls, boolean fullList) {
            if (callEngine != null) {
                callEngine.onCallListSnapshot(calls, fullList);
            }
        }

        @Override
        public void onRingbackTone(boolean start) {
            if (callEngine != null) {
                callEngine.onRingbackTone(start);
            }
        }

        @Override
        public void onSuppSvcNotification(RilImsWire.SuppSvcInfo info) {
            if (callEngine != null) {
                callEngine.onSuppSvcNotification(info);
            }
        }

        @Override
        public boolean hasLiveCalls() {
            // Reports no live calls while the engine does not exist yet.
            return callEngine != null && callEngine.hasLiveCalls();
        }

        @Override
        public void onDiagnosticLog(String message) {
            // Backend diagnostic messages go to logcat under this service's tag.
            Log.i(TAG, message);
        }
    }
}
