/*
 * Keeps one supervised socket connection to the rild_ims0 peer and turns it into an asynchronous
 * request/response client for call control and for registration and VoLTE status. A daemon thread
 * connects, checks the peer's identity, and then runs a read loop until the socket fails,
 * reconnecting with doubling backoff. Outgoing frames are written under writeLock, and their
 * callbacks wait in pendingCallbacks, keyed by token, until the read loop sees a solicited frame
 * with that token. Unsolicited frames and timers trigger registration polls and call-list syncs,
 * and the results go to the Listener. Callbacks run on the IO thread.
 */
package org.brirotix.volteims;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class RilImsCoreClient {
    private static final int MAX_RECENT_EVENTS = 300;

    //事件回调：上层（比如 IMS 服务）通过实现这个接口来收事件。
    public interface Listener {
        //通知连接已建立或已断开
        void onBackendConnectionChanged(boolean connected, int peerPid);

        //通知当前通话列表的最新快照
        void onCallListSnapshot(List<RilImsWire.DriverCall> snapshot, boolean fullList);

        /**
         * Receives every diagnostic line after RilImsWire.redactPii has run on it, on whatever
         * thread recorded the event.
         */
        void onDiagnosticLog(String line);

        /**
         * Checked on every read-loop pass; while it returns true, a call sync is forced at least
         * every liveCallSafetyPollIntervalMs.
         */
        boolean hasLiveCalls();

        // 通知补充业务通知的解析内容，可以在这里记录日志或更新 UI
        void onSuppSvcNotification(RilImsWire.SuppSvcInfo info);

        /**
         * Called only when the state, the VoLTE flag or the summary differs from the cached
         * values.
         */
        void onRegistrationAndCapabilityChanged(int regState, boolean voiceEnabledOnLte, String summary);

        // 当这些波形提示打开（play=true）时，你可以在 UI 里开始播放回铃音；关闭（play=false）时停止播放
        void onRingbackTone(boolean play);
    }

    //回调接口：请求—响应模式里，每个请求都有一个 ResponseCallback。
    //发请求 frame（比如发拨号）时，会把这个请求对应的“回调”记录起来（键是 token）。
    //响应返回时（同一条 socket 上携带同 token 的 frame），
    // RilImsCoreClient 解析后通过 token 找到对应的回调，把响应帧交给调用方。
    public interface ResponseCallback {
        /**
         * Also receives locally built frames with no payload when a send fails, when the client is
         * not connected, or when pending requests are failed on disconnect or stop.
         */
        void onResponse(RilImsWire.Frame frame);
    }

    //查询上次通话失败原因的结果回调
    public interface FailCauseCallback {
        /**
         * iFailCause is null whenever no cause was decoded; iError is then the response error, or
         * 1 when the request could not be sent.
         */
        void onFailCause(Integer iFailCause, int iError);
    }

    //Transport 就是 connect、IO、超时、peer 身份探测等能力
    public interface SocketTransport {
        /**
         * Called once per connection attempt on the supervisor thread; an exception here leads to
         * a backoff and a retry.
         */
        void connect() throws IOException;

        InputStream inputStream() throws IOException;

        OutputStream outputStream() throws IOException;

        void setSoTimeout(int ms) throws IOException;

        void close();

        /**
         * The supervisor rejects the connection unless this returns 1001.
         */
        int peerUid() throws IOException;

        /**
         * Must be positive, or the connection is rejected.
         */
        int peerPid() throws IOException;
    }

    // 提供 Transport 的工厂，每次（重）连时生成新的 SocketTransport
    public interface TransportFactory {
        /**
         * Called once per connection attempt, so each reconnect gets a fresh transport, and it is
         * closed when that attempt ends.
         */
        SocketTransport create();
    }

    //读写套接字的完整帧（以 RilImsWire 为基础）
    //管理请求-响应的并发与匹配：依据 token 将响应匹配到发起请求时的回调
    //驱动入站轮询与消息分发：定期做“被动注册/服务状态探测”，并处理异步通知（unsolicited）
    //对外暴露高层操作：发起拨号、接听、挂断、通话保持/恢复、DTMF、查询 last-fail-cause 等
    //事件与诊断：维护最近事件（recent events）的环形缓冲区、统计计数等

    private final Listener listener;
    /**
     * Also used on reconnect: every loop iteration asks it for a new transport.
     */
    private final TransportFactory transportFactory;

    //写锁（发请求时串行化，防止多线程同时写乱帧）
    private final Object writeLock = new Object();
    //同步锁（控制“是否正在发 GET_CURRENT_CALLS”的门）
    private final Object syncLock = new Object();
    //运行/连接状态
    private volatile boolean running;
    /**
     * Set true only after the peer check passes and the sync gate is reset; while it is false,
     * every send fails at once and returns -1.
     */
    private volatile boolean connected;
    //ioThread：主读线程
    private volatile Thread ioThread;
    //当前打开的 socketTransport
    private volatile SocketTransport activeTransport;
    //token 生成器，每次发请求前先 +1
    private final AtomicInteger nextToken = new AtomicInteger(1);
    //待响应表
    private final Map<Integer, ResponseCallback> pendingCallbacks = new ConcurrentHashMap<>();
    //避免重复拉取调用列表
    private boolean callSyncInFlight;
    /**
     * Set when a sync is requested while one is in flight, so that exactly one more fetch follows
     * the current response no matter how many requests came in.
     */
    private boolean callSyncDirty;
    /**
     * Guarded by this; it holds at most MAX_RECENT_EVENTS redacted lines, and the oldest is
     * dropped first.
     */
    private final ArrayList<String> eventRing = new ArrayList<>();
    //连接成功后从 peer 探测到的 PID（日志/诊断）
    private volatile int lastPeerPid = -1;
    //上次看到的无线电状态
    private volatile int lastRadioState = 1;
    //上次的注册状态、VoLTE 能力标识、服务摘要
    private volatile int lastRegState = 2;
    /**
     * Together with lastRegState == 1, this picks the slower keepalive poll interval in the read
     * loop.
     */
    private volatile boolean lastVoiceEnabledOnLte;
    private volatile String lastServiceSummary = "none";
    //诊断计数：发送/收包数量、断线重连次数
    private volatile int txCount;
    /**
     * The rx counters are only incremented on the IO thread; txCount is incremented under
     * writeLock.
     */
    private volatile int rxSolicitedCount;
    private volatile int rxUnsolCount;
    private volatile int reconnectCount;

    //未注册（或无 VoLTE 能力）时的被动轮询间隔
    private final long unregisteredPollIntervalMs;
    //已注册且 VoLTE 可用时的保活轮询间隔
    private final long registeredKeepaliveIntervalMs;
    //有通话时的通话列表兜底轮询间隔
    private final long liveCallSafetyPollIntervalMs;
    //重连退避的起始时间
    private final long reconnectInitialBackoffMs;

    //RilImsCoreClient(transportFactory, listener) 用了这些默认值。
    public RilImsCoreClient(TransportFactory transportFactory, Listener listener) {
        // Defaults: 4 s polling while unregistered, 45 s keepalive, 2 s live-call safety poll, and
        // 1 s initial reconnect backoff.
        this(transportFactory, listener, 4000L, 45000L, 2000L, 1000L);
    }

    public RilImsCoreClient(
            TransportFactory transportFactory,
            Listener listener,
            long unregisteredPollIntervalMs,
            long registeredKeepaliveIntervalMs,
            long liveCallSafetyPollIntervalMs,
            long reconnectInitialBackoffMs) {
        this.transportFactory = transportFactory;
        this.listener = listener;
        // Each interval is clamped to a floor, so passing 100 here gives 250 ms; this stops a zero
        // or negative value from making the loop busy.
        this.unregisteredPollIntervalMs = Math.max(250L, unregisteredPollIntervalMs);
        this.registeredKeepaliveIntervalMs = Math.max(1000L, registeredKeepaliveIntervalMs);
        this.liveCallSafetyPollIntervalMs = Math.max(250L, liveCallSafetyPollIntervalMs);
        this.reconnectInitialBackoffMs = Math.max(50L, reconnectInitialBackoffMs);
    }


    /**
     * Starting twice does nothing; a stopped client can be started again because running is reset
     * by stop. Only the thread in ioThread keeps looping, and a new one waits for the one before it
     * to exit, so two supervisors never share the connection state.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        Thread previous = ioThread;
        ioThread = new Thread(() -> {
            if (previous != null) {
                try {
                    previous.join();
                } catch (InterruptedException stopped) {
                    return;
                }
            }
            runSupervisorLoop();
        }, "passport-rild-ims0");
        ioThread.setDaemon(true);
        ioThread.start();
    }

    public synchronized void stop() {
        running = false;
        SocketTransport transport = activeTransport;
        if (transport != null) {
            // Closing the socket unblocks a pending read, and the interrupt wakes the backoff
            // sleep, so the supervisor sees running == false and exits.
            transport.close();
        }
        if (ioThread != null) {
            ioThread.interrupt();
        }
        // Requests still waiting get a local error frame right away instead of waiting for the
        // supervisor's own cleanup.
        failAllPendingCallbacks("client_stopped");
    }

    public boolean isConnected() {
        return connected;
    }

    public int getLastPeerPid() {
        return lastPeerPid;
    }

    public int getLastRegState() {
        return lastRegState;
    }

    public boolean isLastVoiceEnabledOnLte() {
        return lastVoiceEnabledOnLte;
    }

    public String getLastServiceSummary() {
        return lastServiceSummary;
    }

    public int getTxCount() {
        return txCount;
    }

    public int getRxSolicitedCount() {
        return rxSolicitedCount;
    }

    public int getRxUnsolCount() {
        return rxUnsolCount;
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    public synchronized List<String> getRecentEventsSnapshot() {
        return new ArrayList<>(eventRing);
    }

    private void recordEvent(String event) {
        // Redaction happens before the event is stored or passed on, so neither the ring nor the
        // listener ever sees the raw text.
        String safe = RilImsWire.redactPii(event);
        synchronized (this) {
            if (eventRing.size() >= MAX_RECENT_EVENTS) {
                eventRing.remove(0);
            }
            eventRing.add(safe);
        }
        // Called outside the lock, so a slow listener does not block readers of the event
        // snapshot.
        listener.onDiagnosticLog(safe);
    }

    /**
     * Has no effect when disconnected, because both calls return early in that case.
     */
    public void requestImmediateRefresh() {
        sendPassiveRegAndServicePoll();
        requestCallSync();
    }


    //确保至少会有一次 GET_CURRENT_CALLS 拉到最新快照
    //在“正在拉”的实现里，支持串行合流 + 变更补拉
    public void requestCallSync() {
        // Example: three calls while a fetch is in flight only set callSyncDirty, so when the
        // response arrives one more fetch starts and the flag is cleared.
        boolean start = false;
        synchronized (syncLock) {
            if (!connected) {
                return;
            }
            if (callSyncInFlight) {
                callSyncDirty = true;
            } else {
                callSyncInFlight = true;
                //防重入拉，且拉取结束时会检查 callSyncDirty 决定是否再拉一次。
                callSyncDirty = false;
                start = true;
            }
        }
        if (start) {
            sendGetCurrentCallsInternal();
        }
    }

    private void sendGetCurrentCallsInternal() {
        // Request 6 carries no payload; its response is decoded as the call list and passed on
        // with fullList == true.
        int token = sendRequestInternal(6, new byte[0], frame -> {
            if (frame.error == 0) {
                try {
                    List<RilImsWire.DriverCall> snapshot = RilImsWire.decodeCallList(frame.payload());
                    listener.onCallListSnapshot(snapshot, true);
                } catch (IOException decodeIo) {
                    recordEvent("decode_calls_err=" + decodeIo.getClass().getSimpleName());
                }
            } else {
                recordEvent("req6_err=" + frame.error);
            }
            // The gate is re-checked under syncLock after the listener runs, so a request made
            // during the snapshot callback still causes one follow-up fetch, unless the link has
            // dropped.
            boolean restart = false;
            synchronized (syncLock) {
                if (callSyncDirty && connected) {
                    callSyncDirty = false;
                    callSyncInFlight = true;
                    restart = true;
                } else {
                    callSyncInFlight = false;
                    callSyncDirty = false;
                }
            }
            if (restart) {
                sendGetCurrentCallsInternal();
            }
        });
        // A failed send releases the gate, so the next requestCallSync can start a fetch instead
        // of waiting forever for a response.
        if (token < 0) {
            synchronized (syncLock) {
                callSyncInFlight = false;
                callSyncDirty = false;
            }
        }
    }


    //刷新注册与服务状态
    public void sendPassiveRegAndServicePoll() {
        if (!connected) {
            return;
        }
        // Request 1 updates only the registration state, and only for a decoded state above 0; the
        // cached VoLTE flag and summary are kept.
        sendRequestInternal(1, new byte[0], frame -> {
            if (frame.error == 0) {
                try {
                    RilImsWire.RegObservation reg = RilImsWire.decodeRegistration(frame.payload());
                    if (reg.state > 0) {
                        updateRegAndCapability(reg.state, lastVoiceEnabledOnLte, lastServiceSummary);
                    }
                } catch (IOException decodeIo) {
                    recordEvent("decode_reg_err=" + decodeIo.getClass().getSimpleName());
                }
            } else {
                recordEvent("req1_err=" + frame.error);
            }
        });

        // Request 29 is sent separately and can resolve in either order; it sets state 1 when any
        // access is registered and otherwise keeps the last state, while always replacing the
        // VoLTE flag and the summary.
        sendRequestInternal(29, new byte[0], frame -> {
            if (frame.error == 0) {
                try {
                    RilImsWire.ServiceStatusSnapshot snapshot =
                            RilImsWire.decodeServiceStatusList(frame.payload());
                    int nextReg = snapshot.anyRegisteredAccess() ? 1 : lastRegState;
                    updateRegAndCapability(nextReg, snapshot.isVoiceEnabledOnLte(), snapshot.summary());
                } catch (IOException decodeIo) {
                    recordEvent("decode_svc_err=" + decodeIo.getClass().getSimpleName());
                }
            } else {
                recordEvent("req29_err=" + frame.error);
            }
        });
    }

    /**
     * Returns the token, or -1 if the address is rejected by the encoder or the send fails; a
     * rejected dial still uses up a token.
     */
    public int sendDial(String address, int clir, int callType, ResponseCallback callback) {
        try {
            int token = nextToken.getAndIncrement();
            byte[] out = RilImsWire.encodeDial(token, address, clir, callType);
            return sendPrebuiltFrame(token, 2, out, frame -> {
                if (callback != null) {
                    callback.onResponse(frame);
                }
                // A call sync follows only a successful dial, while answer, hangup, hold and
                // resume always sync whatever the error.
                if (frame.error == 0) {
                    requestCallSync();
                }
            });
        } catch (IllegalArgumentException rejected) {
            recordEvent("dial_encode_rejected=" + rejected.getMessage());
            if (callback != null) {
                // The rejection is reported through the same callback as a locally built frame, so
                // callers handle one path for every outcome.
                callback.onResponse(new RilImsWire.Frame(-1, 2, 2, 27, new byte[0]));
            }
            return -1;
        }
    }

    public int sendAnswer(ResponseCallback callback) {
        int token = nextToken.getAndIncrement();
        byte[] out = RilImsWire.encodeAnswer(token);
        return sendPrebuiltFrame(token, 3, out, frame -> {
            if (callback != null) {
                callback.onResponse(frame);
            }
            requestCallSync();
        });
    }

    public int sendHangup(int connectionId, boolean connectionUs, int mtReason, ResponseCallback callback) {
        int token = nextToken.getAndIncrement();
        byte[] out = RilImsWire.encodeHangup(token, connectionId, connectionUs, mtReason);
        return sendPrebuiltFrame(token, 4, out, frame -> {
            if (callback != null) {
                callback.onResponse(frame);
            }
            requestCallSync();
        });
    }

    public int sendHangupForegroundResumeBackground(ResponseCallback callback) {
        // Uses the generic request encoder with an empty payload, unlike the other call actions,
        // which use dedicated encoders.
        return sendRequestInternal(8, new byte[0], frame -> {
            if (callback != null) {
                callback.onResponse(frame);
            }
            requestCallSync();
        });
    }

    public int sendHold(int connectionId, ResponseCallback callback) {
        int token = nextToken.getAndIncrement();
        byte[] out = RilImsWire.encodeHold(token, connectionId);
        return sendPrebuiltFrame(token, 37, out, frame -> {
            if (callback != null) {
                callback.onResponse(frame);
            }
            requestCallSync();
        });
    }

    public int sendResume(int connectionId, ResponseCallback callback) {
        int token = nextToken.getAndIncrement();
        byte[] out = RilImsWire.encodeResume(token, connectionId);
        return sendPrebuiltFrame(token, 38, out, frame -> {
            if (callback != null) {
                callback.onResponse(frame);
            }
            requestCallSync();
        });
    }

    public int sendDtmf(char tone, boolean startTone, ResponseCallback callback) {
        try {
            int token = nextToken.getAndIncrement();
            // Start tones use request 14 and other tones use 13; DTMF responses go straight to the
            // caller with no call sync.
            int requestId = startTone ? 14 : 13;
            byte[] out = RilImsWire.encodeDtmf(token, tone, startTone);
            return sendPrebuiltFrame(token, requestId, out, callback);
        } catch (IllegalArgumentException invalidDigit) {
            recordEvent("dtmf_rejected");
            if (callback != null) {
                // An invalid digit is reported to the callback as a local frame under request id
                // 13, whatever startTone was.
                callback.onResponse(new RilImsWire.Frame(-1, 2, 13, 27, new byte[0]));
            }
            return -1;
        }
    }

    public int sendStopDtmf(ResponseCallback callback) {
        int token = nextToken.getAndIncrement();
        byte[] out = RilImsWire.encodeStopDtmf(token);
        return sendPrebuiltFrame(token, 15, out, callback);
    }

    public void queryLastCallFailCause(FailCauseCallback callback) {
        // A request that cannot be sent reaches the callback below as a local frame with error 1.
        sendRequestInternal(5, new byte[0], frame -> {
            if (frame.error == 0) {
                try {
                    // After a successful decode the method returns, so the fallback below only
                    // runs on an error response or a decode failure.
                    Integer fail = RilImsWire.decodeCallFailCause(frame.payload());
                    callback.onFailCause(fail, 0);
                    return;
                } catch (IOException decodeIo) {
                    recordEvent("decode_failcause_err=" + decodeIo.getClass().getSimpleName());
                }
            }
            callback.onFailCause(null, frame.error);
        });
    }


    //构造 REQUEST 帧并写入 socket
    //token 管理：生成、登记回调
    //写流程：拿 writeLock、写 socket、flush、记 txCount，记录事件
    private int sendRequestInternal(int requestId, byte[] payload, ResponseCallback callback) {
        int token = nextToken.getAndIncrement();
        // The token is taken before encoding and is written into the frame, so the response can be
        // matched back to the callback.
        byte[] out = RilImsWire.encodeRequest(token, requestId, payload);
        return sendPrebuiltFrame(token, requestId, out, callback);
    }

    private int sendPrebuiltFrame(int token, int requestId, byte[] frameBytes, ResponseCallback callback) {
        // The transport is read into a local once, so a reconnect swapping activeTransport cannot
        // switch streams halfway through this send.
        SocketTransport transport = activeTransport;
        if (!connected || transport == null) {
            if (callback != null) {
                callback.onResponse(new RilImsWire.Frame(token, 2, requestId, 1, new byte[0]));
            }
            return -1;
        }
        if (callback != null) {
            // Registered before the write, so a response that arrives quickly cannot come in
            // before its callback is stored.
            pendingCallbacks.put(token, callback);
        }
        try {
            // writeLock keeps whole frames from interleaving when the IO thread and caller threads
            // send at the same time.
            synchronized (writeLock) {
                OutputStream out = transport.outputStream();
                out.write(frameBytes);
                out.flush();
                txCount++;
            }
            recordEvent("tx id=" + requestId + " tok=" + token + " len=" + frameBytes.length);
            return token;
        } catch (IOException io) {
            pendingCallbacks.remove(token);
            recordEvent("tx_io_err id=" + requestId + " err=" + io.getClass().getSimpleName());
            // Closing the transport makes the read loop fail, which starts the supervisor's
            // cleanup and reconnect.
            transport.close();
            if (callback != null) {
                callback.onResponse(new RilImsWire.Frame(token, 2, requestId, 1, new byte[0]));
            }
            return -1;
        }
    }


    //核心运行循环：监督循环
    private void runSupervisorLoop() {
        // Backoff example with defaults: 1000, 2000, 4000, then 5000 ms from then on, and it is
        // reset to the start after every successful connection.
        long backoff = reconnectInitialBackoffMs;
        while (running && ioThread == Thread.currentThread()) {
            SocketTransport transport = null;
            try {
                transport = transportFactory.create();
                transport.connect();
                int peerUid = transport.peerUid();
                int peerPid = transport.peerPid();
                // A peer that fails this check is treated like a failed connection: it is logged,
                // closed and retried after backoff.
                if (peerUid != 1001 || peerPid <= 0) {
                    throw new IOException("Unexpected rild_ims0 peer uid=" + peerUid + " pid=" + peerPid);
                }
                activeTransport = transport;
                lastPeerPid = peerPid;
                // The sync gate is cleared before connected becomes true, so a request from the
                // previous link cannot leave the new one blocked.
                synchronized (syncLock) {
                    callSyncInFlight = false;
                    callSyncDirty = false;
                }
                connected = true;
                //成功后：记录连接态、peer pid、重置退避
                backoff = reconnectInitialBackoffMs;
                recordEvent("connected_rild_ims0 uid=" + peerUid + " pid=" + peerPid);
                listener.onBackendConnectionChanged(true, peerPid);
                // Blocks until the link fails or the client stops; any exception thrown by a
                // response or listener callback also ends the connection here.
                runSingleConnectionReadLoop(transport);
            } catch (Exception connectionError) {
                if (running) {
                    recordEvent("conn_loop_err=" + connectionError.getClass().getSimpleName()
                            + ":" + connectionError.getMessage());
                }
            } finally {
                //状态回收；刚断开（之前为已连接）时立即上报 disconnected
                boolean wasConnected = connected;
                connected = false;
                activeTransport = null;
                synchronized (syncLock) {
                    callSyncInFlight = false;
                    callSyncDirty = false;
                }
                if (transport != null) {
                    transport.close();
                }
                failAllPendingCallbacks("socket_disconnected");
                if (wasConnected) {
                    // Resets the cached registration to 2, the same value the field starts with,
                    // and marks VoLTE as off.
                    updateRegAndCapability(2, false, "disconnected");
                    listener.onBackendConnectionChanged(false, -1);
                }
            }

            if (!running) {
                break;
            }
            //再退避重连（起始 reconnectInitialBackoffMs，指数×2，上限 5s）
            reconnectCount++;
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException sleepInterrupted) {
                // An interrupt while still running is treated as a shortened sleep, and the loop
                // carries on to the next attempt.
                if (!running) {
                    break;
                }
            }
            backoff = Math.min(5000L, backoff * 2L);
        }
    }

    //连接成功后启动“读循环”
    private void runSingleConnectionReadLoop(SocketTransport transport) throws IOException {
        InputStream inputStream = transport.inputStream();
        long connectedAt = System.currentTimeMillis();
        // Zero timestamps are overwritten before they are used, since polling is gated on
        // startedPoll.
        long lastPassivePollAt = 0L;
        long lastCallSyncAt = 0L;
        boolean startedPoll = false;
        while (running && connected && ioThread == Thread.currentThread()) {
            //读带超时：读到 null 不抛异常，这样即使没有来帧，也能定期检查 running/connected 并执行下面的轮询
            byte[] raw = RilImsWire.receiveRawFrameOrNull(inputStream, transport::setSoTimeout, 400, 3000);
            long nowMs = System.currentTimeMillis();
            if (raw != null) {
                RilImsWire.Frame frame = RilImsWire.decodeFrame(raw);
                // Type 3 frames are unsolicited and type 2 frames are responses; other types are
                // dropped.
                if (frame.type == 3) {
                    rxUnsolCount++;
                    // Frame 213 counts as the start of polling, and its handler may poll right
                    // away, so the timers restart from now to avoid a duplicate startup poll.
                    if (frame.id == 213) {
                        startedPoll = true;
                        lastPassivePollAt = nowMs;
                        lastCallSyncAt = nowMs;
                    }
                    handleUnsolicitedFrame(frame);
                } else if (frame.type == 2) {
                    rxSolicitedCount++;
                    recordEvent("rx_sol id=" + frame.id + " tok=" + frame.token
                            + " err=" + frame.error + " plen=" + frame.payloadLength());
                    // remove, not get, makes each callback run at most once; a response with no
                    // pending token is only logged.
                    ResponseCallback callback = pendingCallbacks.remove(frame.token);
                    if (callback != null) {
                        callback.onResponse(frame);
                    }
                }
            }

            // If no 213 frame arrives within 350 ms of connecting, the first poll and call sync
            // are started here instead.
            if (!startedPoll && nowMs - connectedAt >= 350L) {
                startedPoll = true;
                sendPassiveRegAndServicePoll();
                requestCallSync();
                lastPassivePollAt = nowMs;
                lastCallSyncAt = nowMs;
            }

            if (!startedPoll) {
                continue;
            }

            // Example with defaults: registered state 1 with VoLTE on polls every 45000 ms; any
            // other state polls every 4000 ms.
            boolean stableRegistered = lastRegState == 1 && lastVoiceEnabledOnLte;
            long nextPassiveDelay = stableRegistered ? registeredKeepaliveIntervalMs : unregisteredPollIntervalMs;
            if (nowMs - lastPassivePollAt >= nextPassiveDelay) {
                sendPassiveRegAndServicePoll();
                lastPassivePollAt = nowMs;
            }
            // Only a live call turns on the safety sync, so when there are no calls the call list
            // is fetched only on events.
            if (listener.hasLiveCalls() && nowMs - lastCallSyncAt >= liveCallSafetyPollIntervalMs) {
                requestCallSync();
                lastCallSyncAt = nowMs;
            }
        }
    }


    //处理主动上报（unsolicited）帧
    private void handleUnsolicitedFrame(RilImsWire.Frame frame) {
        recordEvent("rx_unsol id=" + frame.id + " err=" + frame.error + " plen=" + frame.payloadLength());
        // Error frames are logged above but are not otherwise acted on.
        if (frame.error != 0) {
            return;
        }
        try {

            switch (frame.id) {
                case 213: {
                    // 无线电状态变化
                    int radioState = RilImsWire.decodeRadioState(frame.payload());
                    lastRadioState = radioState;
                    // Only radio state 2 starts a refresh; any other state marks the client
                    // unregistered with a radio_off_ summary that includes the state.
                    if (radioState == 2) {
                        sendPassiveRegAndServicePoll();
                        requestCallSync();
                    } else {
                        updateRegAndCapability(2, false, "radio_off_" + radioState);
                    }
                    break;
                }
                case 201:
                case 202:
                    // A 201 frame with a payload gives an early snapshot flagged fullList ==
                    // false before the full fetch; 202 and an empty 201 only trigger the fetch.
                    if (frame.id == 201 && frame.payloadLength() > 0) {
                        List<RilImsWire.DriverCall> snapshot = RilImsWire.decodeCallList(frame.payload());
                        listener.onCallListSnapshot(snapshot, false);
                    }
                    // 立即调用 requestCallSync() 去拿最新的 GET_CURRENT_CALLS 快照
                    requestCallSync();
                    break;
                case 203:
                    listener.onRingbackTone(RilImsWire.decodeRingbackTonePlayLocal(frame.payload()));
                    break;
                case 211: {
                    RilImsWire.SuppSvcInfo info = RilImsWire.decodeSuppSvcNotification(frame.payload());
                    if (info != null) {
                        listener.onSuppSvcNotification(info);
                    }
                    break;
                }
                case 204:
                    // Same decode rules as the polled requests 1 and 29, followed by a fresh poll
                    // of both.
                    if (frame.payloadLength() > 0) {
                        RilImsWire.RegObservation reg = RilImsWire.decodeRegistration(frame.payload());
                        if (reg.state > 0) {
                            updateRegAndCapability(reg.state, lastVoiceEnabledOnLte, lastServiceSummary);
                        }
                    }
                    sendPassiveRegAndServicePoll();
                    break;
                case 210:
                    if (frame.payloadLength() > 0) {
                        RilImsWire.ServiceStatusSnapshot snapshot =
                                RilImsWire.decodeServiceStatusList(frame.payload());
                        int nextReg = snapshot.anyRegisteredAccess() ? 1 : lastRegState;
                        updateRegAndCapability(nextReg, snapshot.isVoiceEnabledOnLte(), snapshot.summary());
                    }
                    // 服务状态变化后立即调用 sendPassiveRegAndServicePoll()，刷新 id=1 和 id=29 的查询结果
                    sendPassiveRegAndServicePoll();
                    break;
                default:
                    break;
            }
        } catch (IOException decodeIo) {
            recordEvent("unsol_decode_err id=" + frame.id + " err=" + decodeIo.getClass().getSimpleName());
        }
    }

    //缓存快照
    private void updateRegAndCapability(int regState, boolean volteEnabled, String summary) {
        // A null summary is compared as the text "null" but stored as an empty string, so each
        // repeated null summary still counts as a change.
        boolean changed = regState != lastRegState ||
                volteEnabled != lastVoiceEnabledOnLte ||
                !String.valueOf(summary).equals(lastServiceSummary);
        lastRegState = regState;
        lastVoiceEnabledOnLte = volteEnabled;
        lastServiceSummary = summary == null ? "" : summary;
        if (changed) {
            listener.onRegistrationAndCapabilityChanged(regState, volteEnabled, lastServiceSummary);
        }
    }

    private void failAllPendingCallbacks(String reason) {
        if (pendingCallbacks.isEmpty()) {
            return;
        }
        recordEvent("failing_pending count=" + pendingCallbacks.size() + " why=" + reason);
        // Copying the entries before clearing lets callbacks that send new requests register them
        // without having them failed in this pass.
        List<Map.Entry<Integer, ResponseCallback>> items = new ArrayList<>(pendingCallbacks.entrySet());
        pendingCallbacks.clear();
        for (Map.Entry<Integer, ResponseCallback> entry : items) {
            try {
                // The original request id is not kept, so these frames carry id 0; exceptions are
                // swallowed so every callback still gets called.
                entry.getValue().onResponse(new RilImsWire.Frame(entry.getKey(), 2, 0, 1, new byte[0]));
            } catch (Exception ignored) {
                // no-op
            }
        }
    }
}
