/*
 * Encodes and decodes the frames spoken on the rild_ims0 socket. A frame is a 4-byte big-endian
 * length of the rest, then the tag as a length-delimited protobuf message, then the message
 * itself in protobuf (the payload), which runs to the end of the frame. Only the fields the client
 * reads or writes are listed; other fields are skipped on decode.
 *
 *   Tag:               1 token, 2 type (1 request, 2 response, 3 unsolicited), 3 id, 4 error
 *   Dial (2):          1 address (string), 2 clir, 3 callType
 *   Answer (3), StopDtmf (15), and requests 1, 5, 6, 8, 29: no fields
 *   Hangup (4):        1 connectionId, 2 connectionUs (bool), 3 mtReason
 *   Hold (37), Resume (38): 1 connectionId
 *   Dtmf (13 send, 14 start): 1 tone (string, one of 0-9 * # A-D)
 *   CallList (6 response, 201 payload): 1 repeated DriverCall
 *   DriverCall:        1 index, 2 state (0 active, 1 holding, 2 dialing, 3 alerting,
 *                      4 incoming, 5 waiting), 3 number (string), 4 isMt (bool)
 *   Registration (1 response, 204): 1 state (1 registered, 2 not registered, 3 registering)
 *   ServiceStatusList (29 response, 210): 1 repeated ServiceStatus
 *   ServiceStatus:     1 service (1 voice, 2 video, 3 sms), 2 rat (14 LTE), 3 status
 *                      (0 none, 1 limited, 2 full)
 *   CallFailCause (5 response): 1 cause
 *   RingbackTone (203): 1 playLocal (bool)
 *   SuppSvcNotification (211): 1 notificationType, 2 code, 3 index, 4 type, 5 number (string)
 *   RadioState (213):  1 state (2 on, anything else off)
 */
package org.brirotix.volteims;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class RilImsWire {
    /** Frames longer than this are treated as a broken stream. */
    private static final int MAX_FRAME_LENGTH = 1 << 20;
    private static final int RAT_LTE = 14;
    private static final Pattern DIAL_ADDRESS = Pattern.compile("\\+?[0-9*#]{1,40}");
    /** Runs of seven or more digits, with an optional plus, are phone numbers or subscriber ids. */
    private static final Pattern PII = Pattern.compile("\\+?\\d{7,}");

    private RilImsWire() {
    }

    public interface TimeoutSetter {
        void setSoTimeout(int ms) throws IOException;
    }

    private interface FieldWriter {
        void write(CodedOutputStream out) throws IOException;
    }

    private interface FieldReader {
        /** Returns false for a field it does not read, which is then skipped. */
        boolean read(int field, CodedInputStream in) throws IOException;
    }

    public static final class Frame {
        public final int token;
        public final int type;
        public final int id;
        public final int error;
        private final byte[] payload;

        public Frame(int token, int type, int id, int error, byte[] payload) {
            this.token = token;
            this.type = type;
            this.id = id;
            this.error = error;
            this.payload = payload;
        }

        public byte[] payload() {
            return payload;
        }

        public int payloadLength() {
            return payload.length;
        }
    }

    public static final class DriverCall {
        public int index;
        public int state;
        public String number = "";
        public boolean isMt;
    }

    public static final class RegObservation {
        public int state;
    }

    public static final class ServiceStatusSnapshot {
        private final List<int[]> entries = new ArrayList<>();

        public boolean anyRegisteredAccess() {
            for (int[] e : entries) {
                if (e[2] == 2) {
                    return true;
                }
            }
            return false;
        }

        public boolean isVoiceEnabledOnLte() {
            for (int[] e : entries) {
                if (e[0] == 1 && e[1] == RAT_LTE && e[2] == 2) {
                    return true;
                }
            }
            return false;
        }

        /** For example "1@14=2,3@14=2": service@rat=status for each entry, or "none". */
        public String summary() {
            StringBuilder sb = new StringBuilder();
            for (int[] e : entries) {
                sb.append(sb.length() == 0 ? "" : ",").append(e[0]).append('@').append(e[1]).append('=').append(e[2]);
            }
            return sb.length() == 0 ? "none" : sb.toString();
        }
    }

    public static final class SuppSvcInfo {
        public int notificationType;
        public int code;
        public int index;
        public int type;
        public String number = "";
    }

    // --- encoding ---

    private static byte[] message(FieldWriter writer) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            writer.write(out);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds a whole frame, length prefix included; also used for the other frame types. */
    public static byte[] encodeFrame(int token, int type, int id, int error, byte[] payload) {
        byte[] tag = message(out -> {
            out.writeInt32(1, token);
            out.writeInt32(2, type);
            out.writeInt32(3, id);
            out.writeInt32(4, error);
        });
        byte[] body = message(out -> {
            out.writeUInt32NoTag(tag.length);
            out.writeRawBytes(tag);
            out.writeRawBytes(payload);
        });
        byte[] frame = new byte[4 + body.length];
        frame[0] = (byte) (body.length >>> 24);
        frame[1] = (byte) (body.length >>> 16);
        frame[2] = (byte) (body.length >>> 8);
        frame[3] = (byte) body.length;
        System.arraycopy(body, 0, frame, 4, body.length);
        return frame;
    }

    public static byte[] encodeRequest(int token, int requestId, byte[] payload) {
        return encodeFrame(token, 1, requestId, 0, payload);
    }

    public static byte[] encodeDial(int token, String address, int clir, int callType) {
        if (address == null || !DIAL_ADDRESS.matcher(address).matches()) {
            throw new IllegalArgumentException("bad_address len=" + (address == null ? -1 : address.length()));
        }
        return encodeRequest(token, 2, message(out -> {
            out.writeString(1, address);
            out.writeInt32(2, clir);
            out.writeInt32(3, callType);
        }));
    }

    public static byte[] encodeAnswer(int token) {
        return encodeRequest(token, 3, new byte[0]);
    }

    public static byte[] encodeHangup(int token, int connectionId, boolean connectionUs, int mtReason) {
        return encodeRequest(token, 4, message(out -> {
            out.writeInt32(1, connectionId);
            out.writeBool(2, connectionUs);
            out.writeInt32(3, mtReason);
        }));
    }

    public static byte[] encodeHold(int token, int connectionId) {
        return encodeRequest(token, 37, message(out -> out.writeInt32(1, connectionId)));
    }

    public static byte[] encodeResume(int token, int connectionId) {
        return encodeRequest(token, 38, message(out -> out.writeInt32(1, connectionId)));
    }

    public static byte[] encodeDtmf(int token, char tone, boolean startTone) {
        if ("0123456789*#ABCD".indexOf(tone) < 0) {
            throw new IllegalArgumentException("bad_dtmf");
        }
        return encodeRequest(token, startTone ? 14 : 13, message(out -> out.writeString(1, String.valueOf(tone))));
    }

    public static byte[] encodeStopDtmf(int token) {
        return encodeRequest(token, 15, new byte[0]);
    }

    // --- framing ---

    /**
     * Waits up to idleMs for the first byte and returns null if none comes; the rest of the frame
     * must then arrive within bodyMs per read. Returns the frame without its length prefix.
     */
    public static byte[] receiveRawFrameOrNull(InputStream in, TimeoutSetter timeoutSetter, int idleMs, int bodyMs)
            throws IOException {
        timeoutSetter.setSoTimeout(idleMs);
        int first;
        try {
            first = in.read();
        } catch (InterruptedIOException idle) {
            return null;
        }
        if (first < 0) {
            throw new EOFException("rild_ims0 closed");
        }
        timeoutSetter.setSoTimeout(bodyMs);
        DataInputStream data = new DataInputStream(in);
        int length = (first << 24) | (data.readUnsignedByte() << 16) | data.readUnsignedShort();
        if (length <= 0 || length > MAX_FRAME_LENGTH) {
            throw new IOException("bad_frame_len=" + length);
        }
        byte[] raw = new byte[length];
        data.readFully(raw);
        return raw;
    }

    public static Frame decodeFrame(byte[] raw) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(raw);
        int tagLength = in.readRawVarint32();
        int limit = in.pushLimit(tagLength);
        int[] tag = new int[4];
        readFields(in, (field, r) -> {
            if (field < 1 || field > 4) {
                return false;
            }
            tag[field - 1] = r.readInt32();
            return true;
        });
        in.popLimit(limit);
        int consumed = in.getTotalBytesRead();
        return new Frame(tag[0], tag[1], tag[2], tag[3], Arrays.copyOfRange(raw, consumed, raw.length));
    }

    // --- decoding ---

    private static void readFields(CodedInputStream in, FieldReader reader) throws IOException {
        int wireTag;
        while ((wireTag = in.readTag()) != 0) {
            if (!reader.read(wireTag >>> 3, in)) {
                in.skipField(wireTag);
            }
        }
    }

    private static void readFields(byte[] payload, FieldReader reader) throws IOException {
        readFields(CodedInputStream.newInstance(payload), reader);
    }

    /** Reads field 1 as a plain integer; null when it is absent. */
    private static Integer readFirstInt(byte[] payload) throws IOException {
        Integer[] value = new Integer[1];
        readFields(payload, (field, in) -> {
            if (field != 1) {
                return false;
            }
            value[0] = in.readInt32();
            return true;
        });
        return value[0];
    }

    public static List<DriverCall> decodeCallList(byte[] payload) throws IOException {
        List<DriverCall> calls = new ArrayList<>();
        readFields(payload, (field, in) -> {
            if (field != 1) {
                return false;
            }
            DriverCall call = new DriverCall();
            readFields(in.readByteArray(), (f, c) -> {
                switch (f) {
                    case 1: call.index = c.readInt32(); return true;
                    case 2: call.state = c.readInt32(); return true;
                    case 3: call.number = c.readString(); return true;
                    case 4: call.isMt = c.readBool(); return true;
                    default: return false;
                }
            });
            calls.add(call);
            return true;
        });
        return calls;
    }

    public static RegObservation decodeRegistration(byte[] payload) throws IOException {
        RegObservation reg = new RegObservation();
        Integer state = readFirstInt(payload);
        reg.state = state == null ? 0 : state;
        return reg;
    }

    public static ServiceStatusSnapshot decodeServiceStatusList(byte[] payload) throws IOException {
        ServiceStatusSnapshot snapshot = new ServiceStatusSnapshot();
        readFields(payload, (field, in) -> {
            if (field != 1) {
                return false;
            }
            int[] entry = new int[3];
            readFields(in.readByteArray(), (f, s) -> {
                if (f < 1 || f > 3) {
                    return false;
                }
                entry[f - 1] = s.readInt32();
                return true;
            });
            snapshot.entries.add(entry);
            return true;
        });
        return snapshot;
    }

    public static int decodeRadioState(byte[] payload) throws IOException {
        Integer state = readFirstInt(payload);
        return state == null ? 0 : state;
    }

    public static boolean decodeRingbackTonePlayLocal(byte[] payload) throws IOException {
        Integer play = readFirstInt(payload);
        return play != null && play != 0;
    }

    /** Returns null for an empty payload. */
    public static SuppSvcInfo decodeSuppSvcNotification(byte[] payload) throws IOException {
        if (payload.length == 0) {
            return null;
        }
        SuppSvcInfo info = new SuppSvcInfo();
        readFields(payload, (field, in) -> {
            switch (field) {
                case 1: info.notificationType = in.readInt32(); return true;
                case 2: info.code = in.readInt32(); return true;
                case 3: info.index = in.readInt32(); return true;
                case 4: info.type = in.readInt32(); return true;
                case 5: info.number = in.readString(); return true;
                default: return false;
            }
        });
        return info;
    }

    public static Integer decodeCallFailCause(byte[] payload) throws IOException {
        return readFirstInt(payload);
    }

    /** Masks phone numbers and subscriber ids (IMSI, ICCID): each run of 7 or more digits. */
    public static String redactPii(String text) {
        return PII.matcher(text).replaceAll("<redacted>");
    }
}
