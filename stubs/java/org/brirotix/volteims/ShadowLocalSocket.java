/*
 * Stand-in (stubs/): a Robolectric shadow of android.net.LocalSocket, whose native side does not
 * run under Robolectric. It connects for real through junixsocket and returns the peer's real
 * credentials. The reserved namespace (/dev/socket on a phone) maps to the folder that the system
 * property volteims.reserved.socket.dir names.
 */
package org.brirotix.volteims;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.newsclub.net.unix.AFUNIXSocketCredentials;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    public static final String RESERVED_DIR_PROPERTY = "volteims.reserved.socket.dir";

    private final AFUNIXSocket socket;

    public ShadowLocalSocket() {
        try {
            socket = AFUNIXSocket.newInstance();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        File path = endpoint.getNamespace() == LocalSocketAddress.Namespace.RESERVED
                ? new File(System.getProperty(RESERVED_DIR_PROPERTY, "/dev/socket"), endpoint.getName())
                : new File(endpoint.getName());
        socket.connect(AFUNIXSocketAddress.of(path));
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Implementation
    protected void setSoTimeout(int n) throws IOException {
        socket.setSoTimeout(n);
    }

    @Implementation
    protected void close() throws IOException {
        socket.close();
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        AFUNIXSocketCredentials peer = socket.getPeerCredentials();
        return new Credentials((int) peer.getPid(), (int) peer.getUid(), (int) peer.getGid());
    }
}
