/*
 * Keeps the MmTel call sessions and moves them with the modem's call list. Each call-list
 * snapshot is matched to the sessions by the modem's call index; an outgoing session that has
 * dialled takes the first mobile-originated call that no session holds, and a new incoming or
 * waiting call gets a new session that goes to the incoming-call handler. On a full snapshot (from
 * GET_CURRENT_CALLS) a placed session whose call has left the list ends with the cause from
 * queryLastCallFailCause; the early snapshot of an unsolicited 201 only matches and creates. It
 * also holds the modem's registration and VoLTE flag as the service passes them on, and the
 * framework's enabled flag and voice capability configuration.
 */
package org.brirotix.volteims;

import android.telephony.ims.ImsCallProfile;
import android.telephony.ims.ImsReasonInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class CallStateEngine {
    interface IncomingCallHandler {
        void onIncomingCall(PassportCallSession session, boolean isVideoCall);
    }

    private final RilImsCoreClient client;
    private final IncomingCallHandler incomingCallHandler;
    /** Guarded by this; a session leaves it when its call ends. */
    private final List<PassportCallSession> sessions = new ArrayList<>();
    private boolean ringbackPlaying;
    private volatile boolean frameworkEnabled;
    private volatile boolean voiceCapabilityConfigured;
    private volatile int modemRegState = 2;
    private volatile boolean modemVoiceLte;

    CallStateEngine(RilImsCoreClient client, IncomingCallHandler incomingCallHandler) {
        this.client = client;
        this.incomingCallHandler = incomingCallHandler;
    }

    void setFrameworkEnabled(boolean enabled) {
        frameworkEnabled = enabled;
    }

    boolean isFrameworkEnabled() {
        return frameworkEnabled;
    }

    void updateModemRegistrationAndCapability(int regState, boolean voiceEnabledOnLte) {
        modemRegState = regState;
        modemVoiceLte = voiceEnabledOnLte;
    }

    void setVoiceCapabilityConfigured(boolean configured) {
        voiceCapabilityConfigured = configured;
    }

    boolean isVoiceCapabilityConfigured() {
        return voiceCapabilityConfigured;
    }

    /** Voice over IMS is offered while the framework enabled IMS and the modem is registered with VoLTE. */
    boolean isVoiceImsReady() {
        return frameworkEnabled && modemRegState == 1 && modemVoiceLte;
    }

    synchronized int getActiveSessionCount() {
        return sessions.size();
    }

    boolean hasLiveCalls() {
        return getActiveSessionCount() > 0;
    }

    PassportCallSession createOutgoingSession(ImsCallProfile profile) {
        return new PassportCallSession(this, client, profile, false);
    }

    synchronized void placeCall(PassportCallSession session, String callee, int callType) {
        sessions.add(session);
        client.sendDial(callee, 0, callType, frame -> onDialResponse(session, frame));
    }

    private synchronized void onDialResponse(PassportCallSession session, RilImsWire.Frame frame) {
        if (frame.error == 0) {
            session.dialAcked = true;
            return;
        }
        sessions.remove(session);
        int code = frame.error == 27 ? ImsReasonInfo.CODE_LOCAL_ILLEGAL_ARGUMENT : ImsReasonInfo.CODE_LOCAL_INTERNAL_ERROR;
        session.onEnded(new ImsReasonInfo(code, frame.error, "dial_err=" + frame.error));
    }

    synchronized void onCallListSnapshot(List<RilImsWire.DriverCall> calls, boolean fullList) {
        Set<PassportCallSession> seen = new HashSet<>();
        for (RilImsWire.DriverCall call : calls) {
            PassportCallSession session = null;
            for (PassportCallSession s : sessions) {
                if (s.index == call.index || (session == null && s.index == 0 && !call.isMt && !s.isMt)) {
                    session = s;
                }
            }
            boolean isNew = false;
            if (session == null && call.isMt && (call.state == 4 || call.state == 5)) {
                ImsCallProfile profile = new ImsCallProfile(ImsCallProfile.SERVICE_TYPE_NORMAL, ImsCallProfile.CALL_TYPE_VOICE);
                profile.setCallExtra(ImsCallProfile.EXTRA_OI, call.number);
                session = new PassportCallSession(this, client, profile, true);
                sessions.add(session);
                isNew = true;
            }
            if (session == null) {
                continue;
            }
            session.index = call.index;
            seen.add(session);
            session.onCallState(call.state, ringbackPlaying);
            if (isNew) {
                incomingCallHandler.onIncomingCall(session, false);
            }
        }
        if (!fullList) {
            return;
        }
        for (PassportCallSession session : new ArrayList<>(sessions)) {
            if (!seen.contains(session) && (session.index != 0 || session.dialAcked)) {
                sessions.remove(session);
                client.queryLastCallFailCause((cause, error) -> session.onEnded(session.reasonForFailCause(cause)));
            }
        }
    }

    synchronized void onRingbackTone(boolean play) {
        ringbackPlaying = play;
        for (PassportCallSession session : sessions) {
            session.onRingbackTone(play);
        }
    }

    synchronized void onSuppSvcNotification(RilImsWire.SuppSvcInfo info) {
        for (PassportCallSession session : sessions) {
            session.onSuppSvcNotification(info);
        }
    }

    synchronized void onBackendDisconnected() {
        for (PassportCallSession session : sessions) {
            session.onEnded(new ImsReasonInfo(ImsReasonInfo.CODE_LOCAL_IMS_SERVICE_DOWN, 0, "backend_disconnected"));
        }
        sessions.clear();
        ringbackPlaying = false;
    }
}
