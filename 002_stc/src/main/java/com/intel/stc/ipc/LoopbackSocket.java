/*
 * Connects to a TCP port on the IPv4 loopback address and exposes that connection through the
 * GenericSocket operations: its streams, read timeout, shutdown and status queries. create() must
 * run first. Until it succeeds the socket fields stay null, so the stream getters return null,
 * setSoTimeout does nothing and the status queries answer true. disconnect() shuts down both
 * directions and then closes the socket and its channel, swallowing I/O errors so it can be called
 * at any point.
 */
package com.intel.stc.ipc;

import android.util.Log;

import com.intel.stc.events.StcException;
import com.intel.stc.utility.StcConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

public class LoopbackSocket implements GenericSocket {

    private final String tag = "STCSDK";

    private int m_port = 0;

    /**
     * Both are set together by create(). localSocket is the channel's socket view, and every other
     * method works through it.
     */
    private Socket localSocket = null;
    private SocketChannel localSocketChannel = null;

    private final boolean isBlocking;

    public LoopbackSocket(int port, int openFlags) {
        super();
        this.m_port = port;
        // Any of the non-blocking flags switches the channel to non-blocking mode
        isBlocking = (openFlags & StcConstants.SOCK_NON_BLOCKING) == 0;
    }

    public LoopbackSocket(int port) {
        this(port, 0);
    }

    @Override
    public void create() throws StcException {
        try {
            SocketAddress sockaddr = new InetSocketAddress("127.0.0.1", m_port);
            // Opening with an address connects immediately in blocking mode, before the next line
            // applies the mode from openFlags. A refused connection or any other failure, runtime
            // exceptions included, is reported as an StcException with code 0.
            localSocketChannel = SocketChannel.open(sockaddr);
            localSocketChannel.configureBlocking(isBlocking);
            localSocket = localSocketChannel.socket();
        } catch (Exception ex) {
            throw new StcException("Error creating ControlSocket", ex, 0);
        }
    }

    @Override
    public void disconnect() {
        // Both halves of the shutdown are skipped if create() never ran or failed; the socket and
        // channel are closed even when a shutdown step throws.
        if ((localSocketChannel != null) && (localSocket != null)) {
            try {
            	localSocket.shutdownInput();
            	localSocket.shutdownOutput();
            } catch (IOException e) {
            }
            try {
                localSocket.close();
                localSocketChannel.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public InputStream getIn() {
        // Null is returned both before create() and when the socket cannot supply a stream, so
        // callers must check for it.
        InputStream pRet = null;
        if (localSocket != null) {
            try {
                pRet = localSocket.getInputStream();
            } catch (IOException e) {
                Log.e(tag, "error on LoopbackSocket::getIn()", e);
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
                Log.e(tag, "error on LoopbackSocket::getOut()", e);
            }
        }
        return pRet;
    }

    @Override
    public void setSoTimeout(int timeout) {
        if (localSocket != null) {
            try {
                localSocket.setSoTimeout(timeout);
            } catch (SocketException e) {
                Log.e(tag, "error on LoopbackSocket::setSoTimeout()", e);
            }
        }
    }

    @Override
	public boolean isInputShutdown() {
        // Starting at true means a socket that was never created, or whose query throws, reads as
        // shut down. The three queries below follow the same rule.
        boolean pRet = true;
        if (localSocket != null) {
            try {
                pRet = localSocket.isInputShutdown();
            } catch (Exception e) {
            	pRet = true;
                Log.e(tag, "error on LoopbackSocket::isInputShutdown()", e);
            }
        }
		return pRet;
	}

    @Override
	public boolean isOutputShutdown() {
        boolean pRet = true;
        if (localSocket != null) {
            try {
                pRet = localSocket.isOutputShutdown();
            } catch (Exception e) {
            	pRet = true;
                Log.e(tag, "error on LoopbackSocket::isOutputShutdown()", e);
            }
        }
		return pRet;
	}

    @Override
	public boolean isClosed() {
        boolean pRet = true;
        if (localSocket != null) {
            try {
                pRet = localSocket.isClosed();
            } catch (Exception e) {
            	pRet = true;
                Log.e(tag, "error on LoopbackSocket::isClosed()", e);
            }
        }
		return pRet;
	}

    @Override
	public boolean isBound() {
    	boolean pRet = true;
        if (localSocket != null) {
            try {
                pRet = localSocket.isBound();
            } catch (Exception e) {
            	pRet = true;
                Log.e(tag, "error on LoopbackSocket::isBound()", e);
            }
        }
		return pRet;
	}
}
