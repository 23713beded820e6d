#!/usr/bin/env python3
"""Stand-in (stubs/) for the modem's IMS daemon behind the rild_ims0 socket.

Usage: rild_ims0.py SOCKET_DIR   (run as uid 1001, the radio user, as on a phone)

Listens on SOCKET_DIR/rild_ims0, one client at a time, and speaks the wire format described at the
top of RilImsWire.java: a 4-byte big-endian length, a length-delimited protobuf tag (1 token,
2 type, 3 id, 4 error), then the protobuf message. It models the radio, IMS registration, VoLTE
service status and a call list that dial, answer, hangup, hold and resume change, with the last
fail cause, ringback and supplementary-service notices, sending unsolicited frames as a modem does.

Modem-side events come one per line on standard input:
  incoming NUMBER            a new incoming call (waiting when another call exists)
  remote_hangup [INDEX] [CAUSE]  the far end ends a call (default the lowest index, cause 16)
  reg 1|2|3                  registered / not registered / registering
  volte on|off               VoLTE service status on LTE
  radio on|off
  supp TYPE CODE [NUMBER]    a supplementary-service notification
"""
import os
import socket
import struct
import sys
import threading

RADIO_ON, RADIO_OFF = 2, 1
ACTIVE, HOLDING, DIALING, ALERTING, INCOMING, WAITING = 0, 1, 2, 3, 4, 5
NORMAL_CLEARING = 16
GENERIC_FAILURE, NOT_SUPPORTED = 2, 6
RAT_LTE = 14


def varint(n):
    n &= (1 << 64) - 1
    out = bytearray()
    while True:
        low, n = n & 0x7F, n >> 7
        out.append(low | (0x80 if n else 0))
        if not n:
            return bytes(out)


def field_int(number, value):
    return varint(number << 3) + varint(value)


def field_bytes(number, data):
    return varint(number << 3 | 2) + varint(len(data)) + data


def read_varint(buf, pos):
    shift = value = 0
    while True:
        if pos >= len(buf):
            raise ValueError("truncated varint")
        byte = buf[pos]
        pos += 1
        value |= (byte & 0x7F) << shift
        shift += 7
        if not byte & 0x80:
            return value, pos


def parse(buf):
    """Returns {field: [values]}: ints for varints, bytes for length-delimited fields."""
    fields, pos = {}, 0
    while pos < len(buf):
        key, pos = read_varint(buf, pos)
        wire = key & 7
        if wire == 0:
            value, pos = read_varint(buf, pos)
        elif wire == 2:
            size, pos = read_varint(buf, pos)
            value, pos = bytes(buf[pos:pos + size]), pos + size
        elif wire in (1, 5):
            pos += 8 if wire == 1 else 4
            continue
        else:
            raise ValueError("bad wire type %d" % wire)
        fields.setdefault(key >> 3, []).append(value)
    return fields


def first(fields, number, default=0):
    return fields.get(number, [default])[0]


def frame(token, kind, ident, error, payload=b""):
    tag = field_int(1, token) + field_int(2, kind) + field_int(3, ident) + field_int(4, error)
    body = varint(len(tag)) + tag + payload
    return struct.pack(">I", len(body)) + body


class Modem:
    def __init__(self):
        self.lock = threading.RLock()
        self.conn = None
        self.radio = RADIO_ON
        self.reg = 1
        self.volte = True
        self.calls = {}
        self.fail_cause = 0

    def log(self, text):
        print("rild: " + text, flush=True)

    # --- sending ---

    def unsol(self, ident, payload=b""):
        with self.lock:
            if self.conn is not None:
                try:
                    self.conn.sendall(frame(0, 3, ident, 0, payload))
                except OSError:
                    pass

    def reg_payload(self):
        return field_int(1, self.reg if self.radio == RADIO_ON else 2)

    def service_payload(self):
        entries = []
        if self.radio == RADIO_ON and self.reg == 1:
            if self.volte:
                entries.append((1, RAT_LTE, 2))
            entries.append((3, RAT_LTE, 2))
        return b"".join(field_bytes(1, field_int(1, s) + field_int(2, r) + field_int(3, st))
                        for s, r, st in entries)

    def call_list_payload(self):
        return b"".join(field_bytes(1, field_int(1, i) + field_int(2, c["state"])
                                    + field_bytes(3, c["number"].encode()) + field_int(4, int(c["mt"])))
                        for i, c in sorted(self.calls.items()))

    def calls_changed(self):
        self.unsol(201, self.call_list_payload())

    def registration_changed(self):
        self.unsol(204, self.reg_payload())
        self.unsol(210, self.service_payload())

    # --- call model ---

    def new_index(self):
        index = 1
        while index in self.calls:
            index += 1
        return index

    def end_call(self, index, cause):
        del self.calls[index]
        self.fail_cause = cause
        if not any(c["state"] == ACTIVE for c in self.calls.values()):
            for call in self.calls.values():
                if call["state"] == WAITING:
                    call["state"] = INCOMING

    def progress_outgoing(self, index, state, delay):
        def step():
            with self.lock:
                call = self.calls.get(index)
                if call is None or call["mt"] or call["state"] not in (DIALING, ALERTING):
                    return
                call["state"] = state
                self.log("call %d state=%d" % (index, state))
                if state == ALERTING:
                    self.calls_changed()
                    self.unsol(203, field_int(1, 1))
                    self.progress_outgoing(index, ACTIVE, 0.7)
                else:
                    self.calls_changed()
                    self.unsol(203, field_int(1, 0))
        timer = threading.Timer(delay, step)
        timer.daemon = True
        timer.start()

    def handle(self, ident, fields):
        """Returns (error, payload) for a request."""
        if ident == 1:
            return 0, self.reg_payload()
        if ident == 29:
            return 0, self.service_payload()
        if ident == 6:
            return 0, self.call_list_payload()
        if ident == 5:
            return 0, field_int(1, self.fail_cause)
        if ident == 2:
            if self.radio != RADIO_ON:
                return 1, b""
            for call in self.calls.values():
                if call["state"] == ACTIVE:
                    call["state"] = HOLDING
            index = self.new_index()
            self.calls[index] = {"state": DIALING, "number": first(fields, 1, b"").decode(), "mt": False}
            self.progress_outgoing(index, ALERTING, 0.3)
        elif ident == 3:
            ringing = [c for c in self.calls.values() if c["state"] in (INCOMING, WAITING)]
            if not ringing:
                return GENERIC_FAILURE, b""
            for call in self.calls.values():
                if call["state"] == ACTIVE:
                    call["state"] = HOLDING
            ringing[0]["state"] = ACTIVE
        elif ident == 4:
            index = first(fields, 1)
            if index not in self.calls:
                return GENERIC_FAILURE, b""
            self.end_call(index, NORMAL_CLEARING)
        elif ident == 8:
            for index in [i for i, c in self.calls.items() if c["state"] == ACTIVE]:
                self.end_call(index, NORMAL_CLEARING)
            for call in self.calls.values():
                if call["state"] == HOLDING:
                    call["state"] = ACTIVE
        elif ident in (37, 38):
            index = first(fields, 1)
            wanted, new = (ACTIVE, HOLDING) if ident == 37 else (HOLDING, ACTIVE)
            if self.calls.get(index, {}).get("state") != wanted:
                return GENERIC_FAILURE, b""
            if ident == 38:
                for call in self.calls.values():
                    if call["state"] == ACTIVE:
                        call["state"] = HOLDING
            self.calls[index]["state"] = new
        elif ident in (13, 14, 15):
            return 0, b""
        else:
            return NOT_SUPPORTED, b""
        self.calls_changed()
        return 0, b""

    # --- modem-side events ---

    def event(self, words):
        with self.lock:
            if words[0] == "incoming":
                busy = bool(self.calls)
                self.calls[self.new_index()] = {"state": WAITING if busy else INCOMING, "number": words[1], "mt": True}
                self.calls_changed()
            elif words[0] == "remote_hangup" and self.calls:
                index = int(words[1]) if len(words) > 1 else min(self.calls)
                if index in self.calls:
                    self.end_call(index, int(words[2]) if len(words) > 2 else NORMAL_CLEARING)
                    self.calls_changed()
            elif words[0] == "reg":
                self.reg = int(words[1])
                self.registration_changed()
            elif words[0] == "volte":
                self.volte = words[1] == "on"
                self.registration_changed()
            elif words[0] == "radio":
                self.radio = RADIO_ON if words[1] == "on" else RADIO_OFF
                self.unsol(213, field_int(1, self.radio))
            elif words[0] == "supp":
                number = words[3] if len(words) > 3 else ""
                self.unsol(211, field_int(1, int(words[1])) + field_int(2, int(words[2]))
                           + field_int(3, 0) + field_int(4, 0) + field_bytes(5, number.encode()))
            else:
                self.log("unknown event: " + " ".join(words))

    # --- serving ---

    def serve(self, conn):
        with self.lock:
            self.conn = conn
            self.unsol(213, field_int(1, self.radio))
        buf = b""
        while True:
            data = conn.recv(4096)
            if not data:
                break
            buf += data
            while len(buf) >= 4:
                (length,) = struct.unpack(">I", buf[:4])
                if len(buf) < 4 + length:
                    break
                body, buf = buf[4:4 + length], buf[4 + length:]
                tag_len, pos = read_varint(body, 0)
                tag = parse(body[pos:pos + tag_len])
                token, ident = first(tag, 1), first(tag, 3)
                fields = parse(body[pos + tag_len:])
                if ident not in (1, 5, 6, 29):
                    self.log("rx id=%d %s" % (ident, fields))
                with self.lock:
                    error, payload = self.handle(ident, fields)
                    conn.sendall(frame(token, 2, ident, error, payload))
        with self.lock:
            self.conn = None


def main():
    path = os.path.join(sys.argv[1], "rild_ims0")
    if os.path.exists(path):
        os.unlink(path)
    server = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
    server.bind(path)
    os.chmod(path, 0o666)
    server.listen(1)
    modem = Modem()

    def read_events():
        for line in sys.stdin:
            if line.split():
                modem.event(line.split())
        os._exit(0)

    threading.Thread(target=read_events, daemon=True).start()
    modem.log("listening uid=%d" % os.getuid())
    while True:
        conn, _ = server.accept()
        try:
            modem.serve(conn)
        except (OSError, ValueError) as err:
            modem.log("connection ended: %s" % err)
        finally:
            with modem.lock:
                modem.conn = None
            conn.close()


if __name__ == "__main__":
    main()
