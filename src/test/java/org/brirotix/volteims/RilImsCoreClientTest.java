/*
 * Runs RilImsCoreClient on its own, over a local socket to the modem process the host starts. A
 * listener keeps the latest call-list snapshot and counts connections. Requests hand their
 * response frames to a queue that the test reads in order, and await polls for the state that
 * later snapshots bring. One test walks dial, DTMF, hold, resume, answer and hangup, then checks
 * behaviour once stopped; the other checks that stop followed at once by start leaves a single
 * connection loop.
 */
package org.brirotix.volteims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** RilImsCoreClient used as a library over LocalSocketTransport, against the rild_ims0 stand-in. */
public class RilImsCoreClientTest extends HostTest {
    /**
     * volatile so the polling test thread sees each snapshot the listener stores; hasLiveCalls
     * also answers from it.
     */
    private volatile List<RilImsWire.DriverCall> lastCalls = new ArrayList<>();
    private final BlockingQueue<RilImsWire.Frame> responses = new LinkedBlockingQueue<>();
    private final AtomicInteger connects = new AtomicInteger();
    private final Object connectGate = new Object();
    private final RilImsCoreClient client = new RilImsCoreClient(LocalSocketTransport::new, new RilImsCoreClient.Listener() {
        @Override
        public void onBackendConnectionChanged(boolean connected, int peerPid) {
            if (connected) {
                connects.incrementAndGet();
                // The empty block makes a connect callback wait here while the test holds
                // connectGate, after the counter has already gone up.
                synchronized (connectGate) {
                }
            }
        }

        @Override
        public void onCallListSnapshot(List<RilImsWire.DriverCall> snapshot, boolean fullList) {
            lastCalls = snapshot;
        }

        @Override
        public void onDiagnosticLog(String line) {
        }

        @Override
        public boolean hasLiveCalls() {
            return !lastCalls.isEmpty();
        }

        @Override
        public void onSuppSvcNotification(RilImsWire.SuppSvcInfo info) {
        }

        @Override
        public void onRegistrationAndCapabilityChanged(int regState, boolean voiceEnabledOnLte, String summary) {
        }

        @Override
        public void onRingbackTone(boolean play) {
        }
    }, 250, 1000, 250, 50);

    @After
    public void stopClient() {
        client.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 s in all, then asserts the condition once more
        // so a timeout fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private int nextError() throws InterruptedException {
        RilImsWire.Frame frame = responses.poll(5, TimeUnit.SECONDS);
        // -100 marks no response within 5 s, so a lost response fails the equality checks.
        return frame == null ? -100 : frame.error;
    }

    private void awaitCallState(int state) throws InterruptedException {
        await(() -> lastCalls.size() == 1 && lastCalls.get(0).state == state);
    }

    @Test
    public void callControlAndPollsRunOverTheSocket() throws Exception {
        run("modem start");
        client.start();
        // A second start must not disturb the first; the rest of the test runs on the connection
        // it made.
        client.start();
        await(() -> client.isConnected() && client.getLastRegState() == 1 && client.isLastVoiceEnabledOnLte());
        assertTrue(client.getLastPeerPid() > 0);

        client.sendDial("5551234", 0, 2, responses::add);
        assertEquals(0, nextError());
        awaitCallState(0);
        client.sendDtmf('5', true, responses::add);
        client.sendStopDtmf(responses::add);
        client.sendDtmf('#', false, responses::add);
        // Three responses, one per DTMF request, are read in order; their error codes must sum to
        // zero.
        assertEquals(0, nextError() + nextError() + nextError());
        client.sendHold(lastCalls.get(0).index, responses::add);
        assertEquals(0, nextError());
        awaitCallState(1);
        client.sendResume(lastCalls.get(0).index, responses::add);
        assertEquals(0, nextError());
        awaitCallState(0);
        client.sendHangupForegroundResumeBackground(responses::add);
        assertEquals(0, nextError());
        await(() -> lastCalls.isEmpty());

        host.exec("modem incoming 5550000");
        awaitCallState(4);
        client.sendAnswer(responses::add);
        assertEquals(0, nextError());
        awaitCallState(0);
        client.sendHangup(lastCalls.get(0).index, false, 0, responses::add);
        assertEquals(0, nextError());
        await(() -> lastCalls.isEmpty());
        client.sendAnswer(responses::add);
        // Answering with no call left gets a response whose error is 2 instead of 0.
        assertEquals(2, nextError());

        BlockingQueue<String> causes = new LinkedBlockingQueue<>();
        client.queryLastCallFailCause((cause, error) -> causes.add(cause + "/" + error));
        assertEquals("16/0", causes.poll(5, TimeUnit.SECONDS));
        assertTrue(client.getTxCount() > 0 && client.getRxSolicitedCount() > 0 && client.getRxUnsolCount() > 0);
        assertTrue(client.getRecentEventsSnapshot().stream().anyMatch(e -> e.startsWith("connected_rild_ims0 uid=1001")));

        client.stop();
        await(() -> !client.isConnected());
        // Once stopped, a send returns -1 and still delivers a response with error 1 to its
        // callback. A fail-cause query then answers at once with a null cause and error 1, so poll
        // needs no wait, and it answers exactly once.
        assertEquals(-1, client.sendAnswer(responses::add));
        assertEquals(1, nextError());
        client.queryLastCallFailCause((cause, error) -> causes.add(cause + "/" + error));
        assertEquals("null/1", causes.poll());
        assertTrue("one answer a query", causes.isEmpty());
    }

    @Test
    public void startRightAfterStopLeavesOneSupervisor() throws Exception {
        run("modem start");
        // Holding the gate stalls the first connect callback after the count reaches 1, so stop
        // and start run while the first connection loop is still inside the listener.
        synchronized (connectGate) {
            client.start();
            await(() -> connects.get() == 1);
            client.stop();
            client.start();
        }
        // After the gate opens, exactly one more connect within a second shows that a single loop
        // is left and reconnects.
        await(() -> client.isConnected());
        Thread.sleep(1000);
        assertEquals(2, connects.get());
        assertTrue(client.isConnected());
    }
}
