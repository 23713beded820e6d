/*
 * Connects RilImsCoreClient to the modem's IMS daemon through the rild_ims0 socket in the reserved
 * local-socket namespace (/dev/socket on a phone). One instance serves one connection attempt;
 * the peer's uid and pid come from the socket's peer credentials.
 */
package org.brirotix.volteims;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class LocalSocketTransport implements RilImsCoreClient.SocketTransport {
    static final String SOCKET_NAME = "rild_ims0";

    private final LocalSocket socket = new LocalSocket();

    @Override
    public void connect() throws IOException {
        socket.connect(new LocalSocketAddress(SOCKET_NAME, LocalSocketAddress.Namespace.RESERVED));
    }

    @Override
    public InputStream inputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream outputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void setSoTimeout(int ms) throws IOException {
        socket.setSoTimeout(ms);
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public int peerUid() throws IOException {
        return socket.getPeerCredentials().getUid();
    }

    @Override
    public int peerPid() throws IOException {
        return socket.getPeerCredentials().getPid();
    }
}
