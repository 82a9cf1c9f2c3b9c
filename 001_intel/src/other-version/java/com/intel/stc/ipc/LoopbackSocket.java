package com.intel.stc.ipc;

import com.intel.stc.events.StcException;
import com.intel.stc.utility.StcConstants;
import com.intel.stc.utility.StcLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

/** This class provides an implementation of a socket using
 * a java.net.Socket on the loopback interface.
 */
public class LoopbackSocket implements GenericSocket
{
	/** Used for StcLog.error() prints */
	private final String tag = "STCSDK";

	private
		int m_port = 0;
	/** The socket */
	private
		Socket localSocket = null;
	/**
	 * Opened through a SocketChannel so blocking mode can be switched; localSocket is the
	 * channel's socket.
	 */
	private
		SocketChannel localSocketChannel = null;
	/** Whether the channel is in blocking mode */
	private final
		boolean isBlocking;

	public LoopbackSocket(int port, int socketOptions)
	{
		m_port = port;
		// Any of the option bits 0x2c makes the channel non-blocking
		isBlocking = ((socketOptions & StcConstants.SOCK_NON_BLOCKING) == 0);
	}

	public LoopbackSocket(int port)
	{
		this(port, 0);
	}

	public void create() throws StcException
	{

	    try
		{
		    // Connects right away; any failure, including a refused port, is rethrown as
		    // StcException.
		    localSocketChannel = SocketChannel.open(new InetSocketAddress("127.0.0.1", m_port));
		    localSocketChannel.configureBlocking(isBlocking);
		    localSocket = localSocketChannel.socket();
		}
		catch(Exception e)
		{
			throw new StcException("Error creating ControlSocket", e, 0);
		}
	}

	public void disconnect()
	{
		// Does nothing before create() succeeds. The socket and channel are closed even when a
		// shutdown step throws.
		if(localSocketChannel!=null&&localSocket!=null)
		{
			try
			{
				localSocket.shutdownInput();
				localSocket.shutdownOutput();
			}
			catch (IOException e)
			{
				// We're tearing down here so ignore exception
			}
			try
			{
				localSocket.close();
				localSocketChannel.close();
			}
			catch (IOException e)
			{
				// We're tearing down here so ignore exception
			}
		}

	}

	/**
	 * Returns null if create() has not run or the stream cannot be obtained; callers must check.
	 */
	public InputStream getIn()
	{
		InputStream in = null;
		if(localSocket!=null)
		{
			try
			{
				in = localSocket.getInputStream();
			}
			catch (IOException e)
			{
				StcLog.error(tag, tag, "error on LoopbackSocket::getIn()", e);
			}
		}
		return in;
	}

	public OutputStream getOut()
	{
		OutputStream out = null;
		if(localSocket!=null)
		{
			try
			{
				out = localSocket.getOutputStream();
			}
			catch (IOException e)
			{
				StcLog.error(tag, tag, "error on LoopbackSocket::getOut()", e);
			}
		}
		return out;
	}

	public void setSoTimeout(int timeout)
	{
		if(localSocket!=null)
		{
			try
			{
				localSocket.setSoTimeout(timeout);
			}
			catch (SocketException e)
			{
				StcLog.error(tag, tag, "error on LoopbackSocket::setSoTimeout()", e);
			}
		}
	}

	/**
	 * With no socket or on error, reports true so callers treat the link as down; the three checks
	 * below do the same.
	 */
	public boolean isInputShutdown()
	{
		if(localSocket!=null)
		{
			try
			{
				return localSocket.isInputShutdown();
			}
			catch(Exception e)
			{
				StcLog.error(tag, tag, "error on LoopbackSocket::isInputShutdown()", e);
				return true;
			}
		}
		return true;
	}

	public boolean isOutputShutdown()
	{
		if(localSocket!=null)
		{
			try
			{
				return localSocket.isOutputShutdown();
			}
			catch(Exception e)
			{
				StcLog.error(tag, tag, "error on LoopbackSocket::isOutputShutdown()", e);
				return true;
			}
		}
		return true;
	}

	public boolean isClosed()
	{
		if(localSocket!=null)
		{
			try
			{
				return localSocket.isClosed();
			}
			catch(Exception e)
			{
				StcLog.error(tag, tag, "error on LoopbackSocket::isClosed()", e);
				return true;
			}
		}
		return true;
	}

	public boolean isBound()
	{
		if(localSocket!=null)
		{
			try
			{
				return localSocket.isBound();
			}
			catch(Exception e)
			{
				StcLog.error(tag, tag, "error on LoopbackSocket::isBound()", e);
				return true;
			}
		}
		return true;
	}
}
