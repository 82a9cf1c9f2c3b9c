/*
 * Satisfies GenericSocket for a path without any I/O: create, disconnect and setSoTimeout return
 * at once.
 */
package com.intel.stc.ipc;

import com.intel.stc.events.StcException;

import java.io.InputStream;
import java.io.OutputStream;

/* Stub socket: no operation is implemented, streams are always null. */
public class UnixSocket implements GenericSocket {
    private String m_path;
	
    public UnixSocket( String path ) {
        m_path = path;
    }

	@Override
	public void create() throws StcException {
	}

	@Override
	public void disconnect(){
	}

	@Override
	public InputStream getIn() {
		InputStream pRet = null;
		return pRet;
	}

	@Override
	public OutputStream getOut() {
		OutputStream pRet = null;
		return pRet;
	}

	@Override
	public void setSoTimeout( int timeout ) {
	}

	/**
	 * Every state query returns true unconditionally, so from construction on this socket reports
	 * itself closed, bound and shut down in both directions.
	 */
	@Override
	public boolean isInputShutdown(){
		return true;
	}
	
	@Override
	public boolean isOutputShutdown(){
		return true;
	}
	
	@Override
	public boolean isClosed(){
		return true;
	}
	
	@Override
	public boolean isBound(){
		return true;
	}
}
