/*
 * Tests RilImsWire's framing and payload codecs on byte arrays, with no socket or Android. Frames
 * built by the encoders are read back through receiveRawFrameOrNull and decodeFrame, and payloads
 * are hand-built protobuf. Malformed, truncated or idle input must end in null or a specific
 * exception. Further tests cover which dial numbers and DTMF characters the encoders accept,
 * service-status decoding and PII redaction.
 */
package org.brirotix.volteims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.CodedOutputStream;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class RilImsWireTest {
    /**
     * Reads one frame from the given bytes; the callback passed as ms -> { } ignores its argument.
     */
    private static byte[] raw(byte[] frame) throws IOException {
        return RilImsWire.receiveRawFrameOrNull(new ByteArrayInputStream(frame), ms -> { }, 400, 3000);
    }

    /** Each entry is {service, rat, status}. */
    private static byte[] serviceStatus(int[]... entries) throws IOException {
        // Writes each entry as a length-delimited field 1 holding int32 fields 1 to 3 from the
        // triple, so {1, 14, 2} becomes service 1, rat 14, status 2.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        for (int[] e : entries) {
            ByteArrayOutputStream inner = new ByteArrayOutputStream();
            CodedOutputStream entry = CodedOutputStream.newInstance(inner);
            for (int f = 0; f < 3; f++) {
                entry.writeInt32(f + 1, e[f]);
            }
            entry.flush();
            out.writeByteArray(1, inner.toByteArray());
        }
        out.flush();
        return bytes.toByteArray();
    }

    @Test
    public void framesRoundTripThroughLengthPrefixAndTag() throws IOException {
        byte[] frame = RilImsWire.encodeHangup(7, 2, true, 106);
        // The first four bytes are a big-endian count of the bytes that follow them.
        assertEquals(frame.length - 4, ((frame[0] & 0xff) << 24 | (frame[1] & 0xff) << 16 | (frame[2] & 0xff) << 8 | frame[3] & 0xff));
        RilImsWire.Frame decoded = RilImsWire.decodeFrame(raw(frame));
        assertEquals(7, decoded.token);
        // A hangup frame decodes with the token it was given, type 1 and id 4.
        assertEquals(1, decoded.type);
        assertEquals(4, decoded.id);
        assertEquals(0, decoded.error);
        assertTrue(decoded.payloadLength() > 0);

        // A negative token, a nonzero error and the payload bytes all come back unchanged after
        // encodeFrame and decodeFrame.
        RilImsWire.Frame response = RilImsWire.decodeFrame(raw(RilImsWire.encodeFrame(-1, 2, 29, 6, new byte[] {8, 1})));
        assertEquals(-1, response.token);
        assertEquals(6, response.error);
        assertArrayEquals(new byte[] {8, 1}, response.payload());
    }

    @Test
    public void receiveGivesNullWhenIdleAndFailsOnClosedOrBadStream() throws IOException {
        // A read timeout on the first byte means no frame is waiting, which gives null instead of
        // an exception.
        InputStream idle = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new SocketTimeoutException();
            }
        };
        assertNull(RilImsWire.receiveRawFrameOrNull(idle, ms -> { }, 400, 3000));
        // An empty stream is an EOF, a zero length prefix is refused as an IOException, and a
        // frame cut one byte short is an EOF.
        assertThrows(EOFException.class, () -> raw(new byte[0]));
        assertThrows(IOException.class, () -> raw(new byte[] {0, 0, 0, 0}));
        byte[] frame = RilImsWire.encodeAnswer(1);
        assertThrows(EOFException.class, () -> raw(Arrays.copyOf(frame, frame.length - 1)));
        // A tag longer than the frame.
        assertThrows(IOException.class, () -> RilImsWire.decodeFrame(new byte[] {20, 8, 1}));
        // A nested length that runs past the payload's end is refused the same way.
        assertThrows(IOException.class, () -> RilImsWire.decodeCallList(new byte[] {10, 5, 8}));
    }

    @Test
    public void dialAndDtmfRejectWhatTheModemCannotTake() {
        // Dial numbers must be non-null, non-empty and free of letters and dashes; digits with a
        // leading + and with * or # pass. DTMF takes 'D' but not 'E' or 'x'.
        assertThrows(IllegalArgumentException.class, () -> RilImsWire.encodeDial(1, "", 0, 2));
        assertThrows(IllegalArgumentException.class, () -> RilImsWire.encodeDial(1, "555-12ab", 0, 2));
        assertThrows(IllegalArgumentException.class, () -> RilImsWire.encodeDial(1, null, 0, 2));
        RilImsWire.encodeDial(1, "+15551234*#", 0, 2);
        assertThrows(IllegalArgumentException.class, () -> RilImsWire.encodeDtmf(1, 'x', false));
        assertThrows(IllegalArgumentException.class, () -> RilImsWire.encodeDtmf(1, 'E', true));
        RilImsWire.encodeDtmf(1, 'D', true);
    }

    @Test
    public void serviceStatusTellsRegistrationFromVoiceOnLte() throws IOException {
        // Service 3 registered plus service 1 at status 1 count as a registered access but not as
        // voice on LTE. Only the entry {1, 14, 2} gives true here; the same service and status on
        // rat 18 does not. The summary lists service@rat=status in input order.
        RilImsWire.ServiceStatusSnapshot smsOnly = RilImsWire.decodeServiceStatusList(serviceStatus(new int[] {3, 14, 2}, new int[] {1, 14, 1}));
        assertTrue(smsOnly.anyRegisteredAccess());
        assertFalse(smsOnly.isVoiceEnabledOnLte());
        assertEquals("3@14=2,1@14=1", smsOnly.summary());
        RilImsWire.ServiceStatusSnapshot voiceOnWifi = RilImsWire.decodeServiceStatusList(serviceStatus(new int[] {1, 18, 2}));
        assertFalse(voiceOnWifi.isVoiceEnabledOnLte());
        assertTrue(RilImsWire.decodeServiceStatusList(serviceStatus(new int[] {1, 14, 2})).isVoiceEnabledOnLte());
        // An empty payload gives an empty snapshot summarised as none, and the fail-cause and
        // supplementary-service decoders give null.
        RilImsWire.ServiceStatusSnapshot none = RilImsWire.decodeServiceStatusList(new byte[0]);
        assertFalse(none.anyRegisteredAccess());
        assertEquals("none", none.summary());
        assertNull(RilImsWire.decodeCallFailCause(new byte[0]));
        assertNull(RilImsWire.decodeSuppSvcNotification(new byte[0]));
    }

    @Test
    public void redactionMasksNumbersAndSubscriberIds() {
        // The dialled number and the IMSI value are masked, while pid and len stay readable.
        assertEquals("dial <redacted> imsi=<redacted> pid=4141 len=12",
                RilImsWire.redactPii("dial +15551234 imsi=310260000000001 pid=4141 len=12"));
    }
}
