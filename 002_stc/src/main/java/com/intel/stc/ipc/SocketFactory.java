/*
 * Builds unconnected GenericSocket objects for the control, event and data channels, choosing the
 * transport by the constructor used. A port array gives loopback TCP sockets, and a path gives
 * AndroidSocket objects named under that path. Callers must still call create() on each result.
 */
package com.intel.stc.ipc;

public class SocketFactory {

	enum SocketType {
		Loopback, Android, UNIX
	};

	private final String CONTROL_SOCKET_NAME = "/qwarq_control"; 
	private final String EVENT_SOCKET_NAME = "/qwarq_event";   
	private final String DATA_SOCKET_NAME = "/qwarq_data";    
	
	private SocketType m_type = SocketType.Loopback;
	/**
	 * Kept by reference and indexed with the *_PORT constants below, so it needs at least three
	 * entries. A shorter or null array makes the create methods throw at the index.
	 */
	private int[] m_ports = null;
	private String m_path = null;

	// Used to index ports array
    private static final int CONTROL_PORT = 0;
    private static final int EVENT_PORT = 1;
    private static final int DATA_PORT = 2;
	
	public SocketFactory(int[] ports) {
		this.m_ports = ports;
	}

	public SocketFactory(String path){
	    this.m_type = SocketType.Android;
	    m_path = path;
	}
	
	public GenericSocket createControlSocket() {
		GenericSocket pRet = null;
		switch (m_type) {
		case Loopback:
			pRet = new LoopbackSocket(m_ports[CONTROL_PORT]);
			break;
		case Android:
			// The name is appended directly, so a path of "/x" gives "/x/qwarq_control".
			pRet = new AndroidSocket(m_path + CONTROL_SOCKET_NAME);
			break;
		case UNIX:
			pRet = new UnixSocket(m_path + CONTROL_SOCKET_NAME);
			break;
		}
		return pRet;
	}

	public GenericSocket createEventSocket() {
		GenericSocket pRet = null;
		switch (m_type) {
		case Loopback:
			pRet = new LoopbackSocket(m_ports[EVENT_PORT]);
			break;
		case Android:
			pRet = new AndroidSocket(m_path + EVENT_SOCKET_NAME);
			break;
		case UNIX:
			pRet = new UnixSocket(m_path + EVENT_SOCKET_NAME);
			break;
		}
		return pRet;
	}

	public GenericSocket createDataSocket() {
		GenericSocket pRet = null;
		switch (m_type) {
		case Loopback:
			pRet = new LoopbackSocket(m_ports[DATA_PORT]);
			break;
		case Android:
			pRet = new AndroidSocket(m_path + DATA_SOCKET_NAME);
			break;
		case UNIX:
			pRet = new UnixSocket(m_path + DATA_SOCKET_NAME);
			break;
		}
		return pRet;
	}
}
