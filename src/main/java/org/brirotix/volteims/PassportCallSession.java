/*
 * One IMS call as the framework sees it. The framework's call controls (start, accept, reject,
 * terminate, hold, resume, DTMF) go to RilImsCoreClient; CallStateEngine moves the session with
 * the modem's call list, and the session reports each move to the framework's listener:
 * progressing (with local ringback as inactive audio), started, held, resumed, terminated or
 * failed, and supplementary-service notices.
 */
package org.brirotix.volteims;

import android.os.Message;
import android.telephony.ims.ImsCallProfile;
import android.telephony.ims.ImsCallSessionListener;
import android.telephony.ims.ImsReasonInfo;
import android.telephony.ims.ImsStreamMediaProfile;
import android.telephony.ims.ImsSuppServiceNotification;
import android.telephony.ims.stub.ImsCallSessionImplBase;

import java.util.function.Consumer;

/**
 * Links one call between the framework and the modem: framework commands are sent by the modem's
 * call index, and CallStateEngine feeds each call-list state into onCallState, which turns a
 * change of state into at most one listener event. Two flags decide how the call ends: onEnded
 * picks failure or termination from started, and reasonForFailCause picks a local or remote cause
 * from endedLocally. Events raised before the framework sets a listener are dropped.
 */
final class PassportCallSession extends ImsCallSessionImplBase {
    private final CallStateEngine engine;
    private final RilImsCoreClient client;
    private final ImsCallProfile profile;
    /**
     * True for sessions CallStateEngine creates for incoming or waiting calls; sessions from
     * createOutgoingSession pass false.
     */
    final boolean isMt;
    private volatile ImsCallSessionListener listener;
    /** The modem's call index; 0 until the call shows in a call list. Written under the engine's lock. */
    volatile int index;
    /**
     * Set when the dial request returns no error; it lets the engine end an outgoing session whose
     * call is missing from a full call list even while index is still 0.
     */
    volatile boolean dialAcked;
    /**
     * Last state seen in the call list; -1 so that the first state always counts as a change.
     */
    private volatile int modemState = -1;
    /**
     * Set on the first active state and never cleared; isInCall reports it.
     */
    private volatile boolean started;
    private volatile boolean endedLocally;

    PassportCallSession(CallStateEngine engine, RilImsCoreClient client, ImsCallProfile profile, boolean isMt) {
        this.engine = engine;
        this.client = client;
        this.profile = profile;
        this.isMt = isMt;
    }

    @Override
    public void setListener(ImsCallSessionListener listener) {
        this.listener = listener;
    }

    @Override
    public ImsCallProfile getCallProfile() {
        return profile;
    }

    @Override
    public boolean isInCall() {
        return started;
    }

    @Override
    public void start(String callee, ImsCallProfile callProfile) {
        // Adds this session to the engine's list and sends the dial; index is filled in later from
        // the call list.
        engine.placeCall(this, callee, callProfile.getCallType());
    }

    @Override
    public void accept(int callType, ImsStreamMediaProfile mediaProfile) {
        client.sendAnswer(null);
    }

    @Override
    public void reject(int reason) {
        rejectIncoming(reason);
    }

    void rejectIncoming(int reason) {
        // Set before the hangup is sent, so the end that a later full call list triggers reports
        // CODE_USER_TERMINATED instead of a remote termination.
        endedLocally = true;
        client.sendHangup(index, false, reason, null);
    }

    @Override
    public void terminate(int reason) {
        endedLocally = true;
        client.sendHangup(index, false, 0, null);
    }

    @Override
    public void hold(ImsStreamMediaProfile mediaProfile) {
        // Only a failed request is reported here; a hold that takes effect shows as state 1 in the
        // call list and reaches the listener through onCallState.
        client.sendHold(index, frame -> {
            if (frame.error != 0) {
                report(l -> l.callSessionHoldFailed(errorReason("hold", frame.error)));
            }
        });
    }

    @Override
    public void resume(ImsStreamMediaProfile mediaProfile) {
        client.sendResume(index, frame -> {
            if (frame.error != 0) {
                report(l -> l.callSessionResumeFailed(errorReason("resume", frame.error)));
            }
        });
    }

    /** The result message, when given, is sent with arg1 set to the modem's error (0 when sent). */
    @Override
    public void sendDtmf(char c, Message result) {
        client.sendDtmf(c, false, frame -> {
            if (result != null) {
                result.arg1 = frame.error;
                result.sendToTarget();
            }
        });
    }

    @Override
    public void startDtmf(char c) {
        client.sendDtmf(c, true, null);
    }

    @Override
    public void stopDtmf() {
        client.sendStopDtmf(null);
    }

    void onCallState(int state, boolean ringbackPlaying) {
        int previous = modemState;
        modemState = state;
        // A repeated snapshot with an unchanged state sends nothing again.
        if (previous == state) {
            return;
        }
        // An outgoing call moving 2, 3, 0 reports progressing at 3 and initiated at 0; a later 1
        // reports held, and 0 after 1 reports resumed.
        if (state == 0 && !started) {
            started = true;
            report(l -> l.callSessionInitiated(profile));
        } else if (state == 0 && previous == 1) {
            report(l -> l.callSessionResumed(profile));
        } else if (state == 1) {
            report(l -> l.callSessionHeld(profile));
        } else if (state == 3) {
            // Alerting passes on the engine's current ringback flag, since the tone notice may
            // have arrived before the call reached state 3.
            onRingbackTone(ringbackPlaying);
        }
    }

    void onRingbackTone(boolean play) {
        // Only an outgoing call not yet started reports ringback; local ringback playing marks the
        // audio inactive, otherwise it is send-receive.
        if (!isMt && !started) {
            int direction = play ? ImsStreamMediaProfile.DIRECTION_INACTIVE : ImsStreamMediaProfile.DIRECTION_SEND_RECEIVE;
            report(l -> l.callSessionProgressing(new ImsStreamMediaProfile(ImsStreamMediaProfile.AUDIO_QUALITY_AMR_WB,
                    direction, ImsStreamMediaProfile.VIDEO_QUALITY_NONE, ImsStreamMediaProfile.DIRECTION_INVALID,
                    ImsStreamMediaProfile.RTT_MODE_DISABLED)));
        }
    }

    void onSuppSvcNotification(RilImsWire.SuppSvcInfo info) {
        report(l -> l.callSessionSuppServiceReceived(new ImsSuppServiceNotification(
                info.notificationType, info.code, info.index, info.type, info.number, new String[0])));
    }

    ImsReasonInfo reasonForFailCause(Integer cause) {
        // With a null cause the extra code is 0 and the message reads fail_cause=null.
        int code = endedLocally ? ImsReasonInfo.CODE_USER_TERMINATED : ImsReasonInfo.CODE_USER_TERMINATED_BY_REMOTE;
        return new ImsReasonInfo(code, cause == null ? 0 : cause, "fail_cause=" + cause);
    }

    /** An outgoing call that never started fails; any other call is terminated. */
    void onEnded(ImsReasonInfo reason) {
        if (!isMt && !started) {
            report(l -> l.callSessionInitiatedFailed(reason));
        } else {
            report(l -> l.callSessionTerminated(reason));
        }
    }

    private static ImsReasonInfo errorReason(String what, int error) {
        return new ImsReasonInfo(ImsReasonInfo.CODE_LOCAL_INTERNAL_ERROR, error, what + "_err=" + error);
    }

    private void report(Consumer<ImsCallSessionListener> event) {
        // Reads the listener once so the null check and the call use the same value.
        ImsCallSessionListener l = listener;
        if (l != null) {
            event.accept(l);
        }
    }
}
