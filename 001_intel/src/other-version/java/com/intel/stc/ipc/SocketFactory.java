package com.intel.stc.ipc;

/** This class provides a way for easy creation of each of the three
 * socket types used by the SDK
 */
public class SocketFactory
{
	/**
	 * Appended to m_path to form each socket's path in the Android and UNIX modes.
	 */
	private final String CONTROL_SOCKET_NAME = "/qwarq_control";
	private final String EVENT_SOCKET_NAME = "/qwarq_event";
	private final String DATA_SOCKET_NAME = "/qwarq_data";

	/** The type of socket to use */
	private SocketType m_type = SocketType.Loopback;

	/**	The ports to connect to if socket type is loopback */
	private int[] m_ports = null;

	/** The path on the Android to connect to if socket type is Android */
	private String m_path = null;

	/** Indices into the port array */
	private static final int CONTROL_PORT = 0;
	private static final int EVENT_PORT = 1;
	private static final int DATA_PORT = 2;

	/**
	 * As an array of integers specifies LOOPBACK socket factory
	 * @param m_ports Ports to be used
	 */
	public SocketFactory(int[] m_ports)
	{
		this.m_ports = m_ports;
	}

	/**
	 * As a string specifies the initial directory to connect to
	 * @param m_path The path to be used
	 */
	public SocketFactory(String m_path)
	{
		this.m_type = SocketType.Android;
		this.m_path = m_path;
	}
    
	public GenericSocket createControlSocket()
	{
	    GenericSocket control = null;
	    // No constructor sets UNIX, so only Loopback and Android are reached here.
	    switch (m_type)
	    {
	    case Loopback:
	    	control = new LoopbackSocket(m_ports[CONTROL_PORT]);
	    	break;
	    case Android:
	    	control = new AndroidSocket(m_path + CONTROL_SOCKET_NAME);
	    	break;
	    case UNIX:
	    	control = new UnixSocket(m_path + CONTROL_SOCKET_NAME);
	    	break;
	    } 
	    return control;
	}
   
	public GenericSocket createEventSocket()
	{
		GenericSocket event = null;
		switch (m_type)
		{
		case Loopback:
			event = new LoopbackSocket(m_ports[EVENT_PORT]);
			break;
		case Android:
			event = new AndroidSocket(m_path + EVENT_SOCKET_NAME);
			break;
		case UNIX:
			event = new UnixSocket(m_path + EVENT_SOCKET_NAME);
			break;
		}
		return event;	   
	}
	
	public GenericSocket createDataSocket()
	{
		GenericSocket data = null;
		switch (m_type)
		{
		case Loopback:
			data = new LoopbackSocket(m_ports[DATA_PORT]);
			break;
		case Android:
			data = new AndroidSocket(m_path + DATA_SOCKET_NAME);
			break;
		case UNIX:
			data = new UnixSocket(m_path + DATA_SOCKET_NAME);
			break;
		}
		return data;	   
	}
	
	/** Types of sockets to use */
	enum SocketType
	{
		Loopback,
		Android,
		UNIX
	};

}
