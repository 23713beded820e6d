/*
 * Places and takes voice calls through the bound MmTel feature. Host commands act on call sessions
 * whose requests reach the modem process over its socket, and each step is checked, in order, by
 * the session callbacks the host prints. registered() must run first so the feature reports voice
 * before any dial. The last test drives CallStateEngine alone with hand-built call-list snapshots
 * and a client that is never started.
 */
package org.brirotix.volteims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.ims.ImsReasonInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Calls through the MmTel feature against the rild_ims0 stand-in, and the engine's rules. */
public class CallsTest extends HostTest {
    private void registered() {
        run("modem start", "bind", "enable");
        expect("capabilities: voice");
    }

    @Test
    public void outgoingCallRingsHoldsResumesAndHangsUp() {
        registered();
        // The host numbers sessions from 1 in creation order, failed ones included, so this call
        // is session 1.
        run("dial 5551234");
        expect("session 1: callSessionProgressing audioDirection=0");
        expect("session 1: callSessionInitiated");
        run("dtmf 5");
        expect("dtmf: 5 result error=0");
        run("dump");
        expect("activeSessions=1");
        // Without a number, hold acts on the newest live session, here session 1.
        run("hold");
        expect("session 1: callSessionHeld");
        run("dial 5559999");
        expect("session 2: callSessionInitiated");
        // Ending session 2 removes it from the host's live list, so the bare hangup below falls
        // back to session 1.
        run("hangup 2");
        expect("session 2: callSessionTerminated code=501 extra=16");
        run("resume 1");
        expect("session 1: callSessionResumed");
        run("hangup");
        expect("session 1: callSessionTerminated code=501 extra=16");
    }

    @Test
    public void incomingCallIsAnsweredAndEndedByTheFarEnd() {
        registered();
        run("modem incoming 5550000");
        expect("incoming: session 1 from 5550000");
        run("answer");
        expect("session 1: callSessionInitiated");
        // A supplementary-service notification from the modem reaches session 1's listener with
        // the type and code it was sent with.
        run("modem supp 1 2");
        expect("session 1: callSessionSuppServiceReceived { notificationType=1, code=2");
        run("modem remote_hangup");
        // A far-end hangup ends with code 510, while a local hangup gives 501.
        expect("session 1: callSessionTerminated code=510 extra=16");
    }

    @Test
    public void incomingCallIsRejected() {
        registered();
        run("modem incoming 5550000");
        expect("incoming: session 1");
        run("reject");
        // A reject ends the session with the same code and extra as a local hangup, and the engine
        // then counts no sessions.
        expect("session 1: callSessionTerminated code=501 extra=16");
        run("dump");
        expect("activeSessions=0");
    }

    @Test
    public void incomingCallWithNoFeatureBoundIsRejectedAtTheModem() {
        // With no feature bound, nothing can take the incoming call. The modem log must show a
        // received frame with the id that RilImsWire.encodeHangup produces (see RilImsWireTest),
        // carrying CODE_LOCAL_IMS_SERVICE_DOWN.
        run("modem start", "enable", "wait 1000", "modem incoming 5550000", "wait 1000", "modem log");
        expect("rild: rx id=4 {1: [1], 2: [0], 3: [" + ImsReasonInfo.CODE_LOCAL_IMS_SERVICE_DOWN + "]}");
    }

    @Test
    public void badDialAndDtmfFailAtOnceAndAModemLossEndsTheCall() {
        registered();
        run("dial");
        // A missing or lettered number fails at once with CODE_LOCAL_ILLEGAL_ARGUMENT, matching
        // what encodeDial rejects. Each failure still uses up a session number, so the good dial
        // is session 3.
        expect("session 1: callSessionInitiatedFailed code=" + ImsReasonInfo.CODE_LOCAL_ILLEGAL_ARGUMENT + " extra=27");
        run("dial 12ab");
        expect("session 2: callSessionInitiatedFailed code=" + ImsReasonInfo.CODE_LOCAL_ILLEGAL_ARGUMENT);
        run("dial 5551234");
        expect("session 3: callSessionInitiated");
        run("dtmf x");
        // A DTMF character the wire refuses fails with error 27, the same value as the failed
        // dials' extra code.
        expect("dtmf: x result error=27");
        run("modem stop");
        // Stopping the modem ends the live call with CODE_LOCAL_IMS_SERVICE_DOWN.
        expect("session 3: callSessionTerminated code=" + ImsReasonInfo.CODE_LOCAL_IMS_SERVICE_DOWN);
    }

    /** The client is never started, so every request fails at once and no fail cause is known. */
    @Test
    public void snapshotsMatchSessionsAndOnlyAFullListEndsThem() {
        RilImsCoreClient client = new RilImsCoreClient(LocalSocketTransport::new, null);
        List<PassportCallSession> rung = new ArrayList<>();
        // The ring callback only records each session that the engine hands over as a new incoming
        // call.
        CallStateEngine engine = new CallStateEngine(client, (session, isVideo) -> rung.add(session));
        RilImsWire.DriverCall incoming = new RilImsWire.DriverCall();
        incoming.index = 2;
        incoming.state = 4;
        incoming.isMt = true;
        // A partial and then a full snapshot of the same ringing call at index 2 must ring exactly
        // once.
        engine.onCallListSnapshot(List.of(incoming), false);
        engine.onCallListSnapshot(List.of(incoming), true);
        assertEquals(1, rung.size());
        assertEquals(2, rung.get(0).index);

        RilImsWire.DriverCall active = new RilImsWire.DriverCall();
        active.index = 2;
        active.isMt = true;
        // Same index with the default state moves the rung session into a call instead of making a
        // new one.
        engine.onCallListSnapshot(List.of(active), true);
        assertTrue(rung.get(0).isInCall());
        // An empty partial snapshot leaves the session alive; only an empty full list ends it.
        engine.onCallListSnapshot(List.of(), false);
        assertEquals(1, engine.getActiveSessionCount());
        engine.onCallListSnapshot(List.of(), true);
        assertEquals(0, engine.getActiveSessionCount());

        engine.onCallListSnapshot(List.of(incoming), true);
        assertTrue(engine.hasLiveCalls());
        // Losing the backend drops every session at once, with no snapshot needed.
        engine.onBackendDisconnected();
        assertEquals(0, engine.getActiveSessionCount());
    }
}
