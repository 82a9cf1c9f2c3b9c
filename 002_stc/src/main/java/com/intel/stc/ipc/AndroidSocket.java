/*
 * Connects an Android LocalSocket to a path in the filesystem namespace and hands out its streams.
 * The state queries read a flag that disconnect() sets, not the LocalSocket. Before create() the
 * streams are null, and the socket reports itself both closed and bound.
 */
package com.intel.stc.ipc;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.intel.stc.events.StcException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * GenericSocket over an Android local socket at a filesystem path.
 */
public class AndroidSocket implements GenericSocket {

    private final String tag = "STCSDK";

    private final String m_path;

    private LocalSocket localSocket = null;
    // LocalSocket answers isClosed() and the shutdown queries with UnsupportedOperationException,
    // so this socket keeps that state itself.
    private boolean closed = false;

    public AndroidSocket(String path) {
        m_path = path;
    }

    @Override
    public void create() throws StcException {
        try {
            localSocket = new LocalSocket();
            localSocket.connect(new LocalSocketAddress(m_path, LocalSocketAddress.Namespace.FILESYSTEM));
        } catch (Exception ex) {
            // A failed connect is wrapped with error code 0, since there is no platform status to
            // report.
            throw new StcException("Error creating socket " + m_path, ex, 0);
        }
    }

    @Override
    public void disconnect() {
        if (localSocket != null) {
            try {
                // Both halves are shut down before the close; an IOException is swallowed and
                // closed is still set, so a failed disconnect still reports closed.
                localSocket.shutdownInput();
                localSocket.shutdownOutput();
                localSocket.close();
            } catch (IOException e) {
            }
            closed = true;
        }
    }

    @Override
    public InputStream getIn() {
        // Stays null when create() has not run or the stream cannot be got; the error is only
        // logged, so callers must check for null.
        InputStream pRet = null;
        if (localSocket != null) {
            try {
                pRet = localSocket.getInputStream();
            } catch (IOException e) {
                Log.e(tag, "error on AndroidSocket::getIn()", e);
            }
        }
        return pRet;
    }

    @Override
    public OutputStream getOut() {
        OutputStream pRet = null;
        if (localSocket != null) {
            try {
                pRet = localSocket.getOutputStream();
            } catch (IOException e) {
                Log.e(tag, "error on AndroidSocket::getOut()", e);
            }
        }
        return pRet;
    }

    @Override
    public void setSoTimeout(int timeout) {
        // Before create() the timeout is dropped and not kept for later.
        if (localSocket != null) {
            try {
                localSocket.setSoTimeout(timeout);
            } catch (IOException e) {
                Log.e(tag, "error on AndroidSocket::setSoTimeout()", e);
            }
        }
    }

    @Override
    public boolean isInputShutdown() {
        // Input and output are never shut down apart here, so both shutdown queries mirror
        // isClosed().
        return isClosed();
    }

    @Override
    public boolean isOutputShutdown() {
        return isClosed();
    }

    @Override
    public boolean isClosed() {
        // Closed before create() as well as after disconnect(); create() does not reset the flag,
        // so a socket once disconnected keeps reporting closed.
        return localSocket == null || closed;
    }

    @Override
    public boolean isBound() {
        // Like LoopbackSocket, an uncreated socket reports bound.
        return localSocket == null || localSocket.isBound();
    }
}
