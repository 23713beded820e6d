/*
 * Stand-in (stubs/): plays the telephony framework and the activity manager for this program,
 * run under Robolectric, and starts and stops the rild_ims0 stand-in (stubs/rild_ims0.py). It
 * reads one host command a line from standard input and prints what the program answers:
 *   bind                 bind PassportVolteImsService, create the MmTel feature, set the
 *                        framework's listeners (feature status, capabilities, registration)
 *   enable | disable     enableIms / disableIms (enable also turns on voice over LTE, as the
 *                        framework does when the VoLTE setting is on)
 *   getconfig K | setconfig K V   provisioning ints through getConfig(0)
 *   boot                 BOOT_COMPLETED through the manifest; started services run
 *   carrierconfig        a CARRIER_CONFIG_CHANGED broadcast
 *   admin [OP]           ACTION_ADMIN as an ordered broadcast; prints result code and data
 *   sim on|off           an active SIM subscription (on at start) or none
 *   override             the MmTel package and VoLTE keys in the subscription's carrier config
 *   modem start [root] | modem stop | modem log | modem EVENT...  (events: see rild_ims0.py)
 *   dial NUMBER | answer | reject | hangup [N] | hold [N] | resume [N] | dtmf D
 *                        call controls on session N, or on the newest live session
 *   wait MS              let the program run (after every command it runs 300 ms)
 *   dump [--qmi-probe]   the service's dump
 */
package org.brirotix.volteims;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.telephony.CarrierConfigManager;
import android.telephony.ims.ImsCallProfile;
import android.telephony.ims.ImsReasonInfo;
import android.telephony.ims.ImsRegistrationAttributes;
import android.telephony.ims.ImsService;
import android.telephony.ims.ImsStreamMediaProfile;
import android.telephony.ims.aidl.IImsCapabilityCallback;
import android.telephony.ims.aidl.IImsCallSessionListener;
import android.telephony.ims.aidl.IImsConfig;
import android.telephony.ims.aidl.IImsMmTelFeature;
import android.telephony.ims.aidl.IImsMmTelListener;
import android.telephony.ims.aidl.IImsRegistrationCallback;
import android.telephony.ims.aidl.IImsServiceController;
import android.telephony.ims.feature.CapabilityChangeRequest;
import android.telephony.ims.feature.ImsFeature;
import android.telephony.ims.feature.MmTelFeature;
import android.telephony.ims.stub.ImsRegistrationImplBase;

import com.android.ims.internal.IImsCallSession;
import com.android.ims.internal.IImsFeatureStatusCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class FrameworkHost {
    private static final int SUB_ID = 1;
    private static final File STUBS = new File("stubs").getAbsoluteFile();

    private final PrintStream out;
    private final List<String> lines = new ArrayList<>();
    private final Map<String, String> lastByKind = new HashMap<>();
    /** Live call sessions by the host's session number; the newest is the default target. */
    private final Map<Integer, IImsCallSession> sessions = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Application app;
    private final File socketDir;
    private int nextSessionNumber = 1;
    private int found;
    private Process rild;
    private Writer rildInput;
    private ServiceController<PassportVolteImsService> imsService;
    private IImsServiceController controller;
    private IImsMmTelFeature mmTel;
    private ServiceController<VolteBootstrapService> bootstrap;
    private int startId;

    public FrameworkHost() throws Exception {
        this(System.out);
    }

    FrameworkHost(PrintStream out) throws Exception {
        this.out = out;
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = STUBS.getPath();
        socketDir = Files.createTempDirectory("rild_ims0").toFile();
        socketDir.setWritable(true, false);
        socketDir.setReadable(true, false);
        socketDir.setExecutable(true, false);
        System.setProperty(ShadowLocalSocket.RESERVED_DIR_PROPERTY, socketDir.getPath());
        setSim(true);
    }

    /** The README's start: commands from standard input until its end. */
    @Test
    public void run() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            out.println("> " + line);
            exec(line);
        }
        close();
    }

    void exec(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "": return;
                case "bind": bind(); break;
                case "enable": enable(); break;
                case "disable": controller().disableIms(0, SUB_ID); break;
                case "getconfig": print("config", w[1] + "=" + config().getConfigInt(Integer.parseInt(w[1]))); break;
                case "setconfig":
                    config().setConfigInt(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    print("config", w[1] + "=" + config().getConfigInt(Integer.parseInt(w[1])));
                    break;
                case "boot": app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
                case "carrierconfig": app.sendBroadcast(new Intent(CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED)); break;
                case "admin": admin(w.length > 1 ? w[1] : null); break;
                case "sim": setSim("on".equals(w[1])); break;
                case "override": printOverride(); break;
                case "modem": modem(w); break;
                case "dial": dial(w.length > 1 ? w[1] : ""); break;
                case "answer": session(w).accept(ImsCallProfile.CALL_TYPE_VOICE, new ImsStreamMediaProfile()); break;
                case "reject": session(w).reject(ImsReasonInfo.CODE_USER_DECLINE); break;
                case "hangup": session(w).terminate(ImsReasonInfo.CODE_USER_TERMINATED); break;
                case "hold": session(w).hold(new ImsStreamMediaProfile()); break;
                case "resume": session(w).resume(new ImsStreamMediaProfile()); break;
                case "dtmf": dtmf(w[1].charAt(0)); break;
                case "wait": runFor(Long.parseLong(w[1])); return;
                case "dump": dump(Arrays.copyOfRange(w, 1, w.length)); break;
                default: print("error", "unknown command " + w[0]);
            }
        } catch (Exception e) {
            print("error", e.toString());
        }
        runFor(300);
    }

    /** Lets the program run for ms of real time, moving the main looper's clock along with it. */
    void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runStartedServices();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Runs until a line printed after the last one found contains text, at most timeoutMs; true
     * when one does, and later calls look only past it.
     */
    boolean waitFor(String text, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (lines) {
                for (int i = found; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) {
                        found = i + 1;
                        return true;
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            runFor(50);
        }
    }

    void close() {
        if (bootstrap != null) {
            bootstrap.destroy();
        }
        if (imsService != null) {
            imsService.destroy();
        }
        stopModem();
    }

    private void print(String kind, String text) {
        String line = kind + ": " + text;
        synchronized (lines) {
            // Registration and capabilities are republished often; only changes are printed.
            if ((kind.equals("registration") || kind.equals("capabilities")) && line.equals(lastByKind.put(kind, line))) {
                return;
            }
            lines.add(line);
            out.println(line);
        }
    }

    // --- the framework ---

    private IImsServiceController controller() {
        if (controller == null) {
            // Android's framework binds through a service connection; here the service is created
            // and onBind is called directly on the first framework command, and the same binder
            // serves every later one.
            imsService = Robolectric.buildService(PassportVolteImsService.class).create();
            controller = IImsServiceController.Stub.asInterface(
                    imsService.get().onBind(new Intent(ImsService.SERVICE_INTERFACE)));
        }
        return controller;
    }

    private IImsConfig config() throws Exception {
        return controller().getConfig(0, SUB_ID);
    }

    private void bind() throws Exception {
        controller().notifyImsServiceReadyForFeatureCreation();
        mmTel = controller.createMmTelFeature(0, SUB_ID);
        controller.addFeatureStatusCallback(0, ImsFeature.FEATURE_MMTEL,
                listener(IImsFeatureStatusCallback.class, (m, a) -> print("feature", m + " " + a[0])));
        mmTel.setListener(listener(IImsMmTelListener.class, (m, a) -> {
            if (m.equals("onIncomingCall")) {
                IImsCallSession session = (IImsCallSession) a[0];
                int n = track(session);
                try {
                    print("incoming", "session " + n + " from "
                            + session.getCallProfile().getCallExtra(ImsCallProfile.EXTRA_OI));
                    session.setListener(sessionListener(n));
                } catch (Exception e) {
                    print("error", e.toString());
                }
            }
        }));
        mmTel.addCapabilityCallback(listener(IImsCapabilityCallback.class, (m, a) -> {
            if (m.equals("onCapabilitiesStatusChanged")) {
                int caps = (Integer) a[0];
                print("capabilities", (caps & MmTelFeature.MmTelCapabilities.CAPABILITY_TYPE_VOICE) != 0 ? "voice" : "none");
            }
        }));
        controller.getRegistration(0, SUB_ID).addRegistrationCallback(
                listener(IImsRegistrationCallback.class, (m, a) -> print("registration", m + describe(a))));
        print("bound", "feature state " + mmTel.getFeatureState());
    }

    private void enable() throws Exception {
        controller().enableIms(0, SUB_ID);
        if (mmTel != null) {
            CapabilityChangeRequest request = new CapabilityChangeRequest();
            request.addCapabilitiesToEnableForTech(MmTelFeature.MmTelCapabilities.CAPABILITY_TYPE_VOICE,
                    ImsRegistrationImplBase.REGISTRATION_TECH_LTE);
            // The framework reports capability-change errors back through this callback; this host
            // ignores every call on it.
            mmTel.changeCapabilitiesConfiguration(request, listener(IImsCapabilityCallback.class, (m, a) -> { }));
        }
    }

    private int track(IImsCallSession session) {
        synchronized (sessions) {
            int n = nextSessionNumber++;
            sessions.put(n, session);
            return n;
        }
    }

    private IImsCallSessionListener sessionListener(int n) {
        return listener(IImsCallSessionListener.class, (m, a) -> {
            if (m.equals("callSessionTerminated") || m.equals("callSessionInitiatedFailed")) {
                sessions.remove(n);
            }
            print("session " + n, m + describe(a));
        });
    }

    private IImsCallSession session(String[] w) {
        synchronized (sessions) {
            if (w.length > 1) {
                return sessions.get(Integer.parseInt(w[1]));
            }
            IImsCallSession newest = null;
            for (IImsCallSession s : sessions.values()) {
                newest = s;
            }
            if (newest == null) {
                throw new IllegalStateException("no live session");
            }
            return newest;
        }
    }

    private void dial(String number) throws Exception {
        if (mmTel == null) {
            throw new IllegalStateException("not bound");
        }
        ImsCallProfile profile = mmTel.createCallProfile(ImsCallProfile.SERVICE_TYPE_NORMAL, ImsCallProfile.CALL_TYPE_VOICE);
        IImsCallSession session = mmTel.createCallSession(profile);
        int n = track(session);
        session.setListener(sessionListener(n));
        print("session " + n, "dialing " + number);
        session.start(number, profile);
    }

    private void dtmf(char digit) throws Exception {
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            print("dtmf", digit + " result error=" + msg.arg1);
            return true;
        });
        session(new String[0]).sendDtmf(digit, Message.obtain(handler));
    }

    private static String describe(Object[] args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args == null ? new Object[0] : args) {
            if (arg instanceof ImsReasonInfo) {
                ImsReasonInfo r = (ImsReasonInfo) arg;
                sb.append(" code=").append(r.getCode()).append(" extra=").append(r.getExtraCode())
                        .append(" msg=").append(r.getExtraMessage());
            } else if (arg instanceof ImsStreamMediaProfile) {
                sb.append(" audioDirection=").append(((ImsStreamMediaProfile) arg).getAudioDirection());
            } else if (arg instanceof ImsRegistrationAttributes) {
                int tech = ((ImsRegistrationAttributes) arg).getRegistrationTechnology();
                sb.append(" tech=").append(tech == ImsRegistrationImplBase.REGISTRATION_TECH_LTE ? "LTE" : tech);
            } else if (!(arg instanceof ImsCallProfile)) {
                sb.append(' ').append(arg);
            }
        }
        return sb.toString();
    }

    /** A framework-side binder callback that hands each call's name and arguments to onCall. */
    private static <T> T listener(Class<T> type, BiConsumer<String, Object[]> onCall) {
        Binder binder = new Binder();
        // Unlike the framework's binder callbacks in another process, these run as plain
        // in-process calls on the caller's thread, and every callback returns null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "asBinder": return binder;
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                case "toString": return type.getSimpleName();
                default:
                    onCall.accept(method.getName(), args);
                    return null;
            }
        }));
    }

    // --- the activity manager ---

    private void admin(String op) {
        Intent intent = new Intent(VolteAdminReceiver.ACTION_ADMIN);
        if (op != null) {
            intent.putExtra("op", op);
        }
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                print("admin", "result code=" + getResultCode() + " data=" + getResultData());
            }
        }, null, -1, null, null);
    }

    private void runStartedServices() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (bootstrap == null) {
                bootstrap = Robolectric.buildService(VolteBootstrapService.class, intent).create();
                print("bootstrap", "service started");
            }
            bootstrap.withIntent(intent).startCommand(0, ++startId);
        }
        // Android destroys a service soon after it stops itself. Here that is noticed only when
        // runFor next polls, and a later start builds a fresh instance.
        if (bootstrap != null && shadowOf(bootstrap.get()).isStoppedBySelf()) {
            bootstrap.destroy();
            bootstrap = null;
            print("bootstrap", "service stopped; last apply: " + CarrierConfigBootstrapReceiver.getLastBootstrapSummary());
        }
    }

    private void setSim(boolean present) {
        ShadowSubscriptionManager subscriptions = shadowOf(app.getSystemService(android.telephony.SubscriptionManager.class));
        subscriptions.setActiveSubscriptionInfoList(present
                ? List.of(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(SUB_ID).setSimSlotIndex(0)
                        .buildSubscriptionInfo())
                : List.of());
    }

    private void printOverride() {
        PersistableBundle config = app.getSystemService(CarrierConfigManager.class).getConfigForSubId(SUB_ID);
        print("override", "sub=" + SUB_ID
                + " mmtel_package=" + config.getString(CarrierConfigManager.KEY_CONFIG_IMS_MMTEL_PACKAGE_OVERRIDE_STRING)
                + " volte_available=" + config.getBoolean(CarrierConfigManager.KEY_CARRIER_VOLTE_AVAILABLE_BOOL));
    }

    private void dump(String[] args) {
        StringWriter text = new StringWriter();
        imsService.get().dump(new FileDescriptor(), new PrintWriter(text, true), args);
        for (String line : text.toString().split("\n")) {
            print("dump", line);
        }
    }

    // --- the rild_ims0 stand-in ---

    private void modem(String[] w) throws Exception {
        switch (w[1]) {
            case "start": startModem(w.length > 2 && w[2].equals("root")); break;
            case "stop": stopModem(); print("modem", "stopped"); break;
            case "log":
                for (String line : Files.readAllLines(new File(socketDir, "rild.log").toPath())) {
                    print("modem", line);
                }
                break;
            default:
                rildInput.write(String.join(" ", Arrays.copyOfRange(w, 1, w.length)) + "\n");
                rildInput.flush();
        }
    }

    private void startModem(boolean asRoot) throws Exception {
        File script = new File(socketDir, "rild_ims0.py");
        Files.copy(new File(STUBS, "rild_ims0.py").toPath(), script.toPath(), StandardCopyOption.REPLACE_EXISTING);
        script.setReadable(true, false);
        List<String> command = new ArrayList<>(asRoot ? List.of()
                : List.of("setpriv", "--reuid=1001", "--regid=1001", "--clear-groups"));
        command.addAll(List.of("/usr/bin/python3", "-u", script.getPath(), socketDir.getPath()));
        File log = new File(socketDir, "rild.log");
        rild = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        rildInput = new OutputStreamWriter(rild.getOutputStream(), StandardCharsets.UTF_8);
        long end = System.currentTimeMillis() + 10000;
        while (!(log.exists() && Files.readString(log.toPath()).contains("listening")) && rild.isAlive()
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        print("modem", rild.isAlive() ? "started " + (asRoot ? "as root" : "as uid 1001") : "failed to start, see modem log");
    }

    private void stopModem() {
        if (rild != null) {
            rild.destroy();
            try {
                rild.waitFor();
            } catch (InterruptedException ignored) {
            }
            rild = null;
        }
    }
}
