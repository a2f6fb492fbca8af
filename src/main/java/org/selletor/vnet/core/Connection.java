package org.selletor.vnet.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

/** 
 * A Connection represents a bidirectional message communication over a socket.
 *
 * <br> 
 *
 * Following behaviours has been chosen:
 *<br>
 * 
 * * read - <code>autoRead()</code> may only be called <bold>once</bold> per object, see readMessage.<br>
 * * write - <code>autoWrite()</code> may only be called <bold>once</bold> per object, see writeMessage.<br>
 * * listeners - <code>stateChanged(ConnectionStateEvent)</code> should return reasonably fast. <p>
 */
public class Connection implements ConnectionInputListener,ConnectionStateListener {
	private Socket socket;
	private BufferedInputStream reader;
	private BufferedOutputStream writer;
	private Properties properties; 
	private Object outgoingLock;
	private AList outgoing;
	private volatile boolean alive;
	private volatile boolean autoReadCalled;
	private volatile boolean autoWriteCalled;
	private	ConnectionInputListener inputListener = null;
	private ConnectionStateListener stateListener = null;
	
	public Connection(Socket sock) throws IOException
	{
		properties = new Properties();
		this.outgoingLock = new Object();
		outgoing = new AList();
		autoReadCalled = autoWriteCalled = false;
		this.socket = sock;
		alive = false;
		reader = new BufferedInputStream(sock.getInputStream(),1024); 
		writer = new BufferedOutputStream(sock.getOutputStream(),1024);
		alive = true;
	}

	public void addConnectionInputListener(ConnectionInputListener listener)	
	{ 
		inputListener = CoreEventMulticaster.add(inputListener,listener);
	}
	
	public void addConnectionStateListener(ConnectionStateListener listener)	
	{ 
		stateListener = CoreEventMulticaster.add(stateListener,listener);
	}
    
	/** 
	 * Starts a loop that reads messages from the reader stream. 
	 * Exceptions while reading 'kills' the connection, always the same behaviour.
	 */
	public void autoRead()
	{
		synchronized(this) {
			if(autoReadCalled)
				throw new RuntimeException("autoRead already called!");
			else
				autoReadCalled = true;
		}
		Message message;
		
		try {
			while((message = readMessage()) != null) {
				//nothing
			}
		} catch (Exception e) {
			// nothing
		}
				
		close();
	}

	/** 
	 * Starts a loop that writes messages from the outgoing queue
	 * until the connection dies; a failed write kills the connection.
	 */
	public void autoWrite()
	{
		synchronized(this) {
			if(autoWriteCalled)
				throw new RuntimeException("autoWrite already called!");
			else
				autoWriteCalled = true;
		}
		try {
			while(alive) {
				AList.Entry e;
				synchronized(outgoingLock) {
					if(outgoing.isEmpty() && alive) { 
						try { outgoingLock.wait(); }
						catch(InterruptedException ie) { /* ignore */ }
					}
					e = outgoing.removeFirst();
				}
				if(e != null) {
					Message msg = (Message)e.getObject();
					writeMessage(msg);
				}
			}
		} catch (Exception e) {
		}
		close();
	}
	
	/** This call kills the connection. */
	public void close()
	{
		boolean hadAutoWrite = false;
		boolean hadState = false;
		synchronized(this) {
			if(alive) {
				alive = false;
				try { socket.close(); } catch(IOException ioe) { /* ignore */ }
				try { writer.close(); } catch(IOException ioe) { /* ignore */ }
				try { reader.close(); } catch(IOException ioe) { /* ignore */ }
				hadState = true;
				hadAutoWrite = autoWriteCalled;
			}
		}
		if(hadAutoWrite)
			postMessage(null);
			
		ConnectionStateListener listener = stateListener;
		if(hadState && listener != null)
			listener.stateChanged(new ConnectionStateEvent(this,ConnectionStateEvent.CONNECTION_CLOSED));
	}
	
	private void ensureOpen() throws IOException
	{
		if(!alive)
			throw new IOException("Connection not alive!");
	}
	
	/**
	 * Fetches a property with the given name. 
 	 * Combined with setProperty this can be used to implement stuff like data 
 	 * connections.
	 * If the property is undefined null will be returned, use getProperty(String,String) 
	 * to supply a default return value.
	 * 
	 * @return the requested property, if the value does not exist null is used
	 */
	public String getProperty(String key)
	{
		return properties.getProperty(key);
	}
	
	/**
	 * Fetches a property with the given name. 
 	 * Combined with setProperty this can be used to implement stuff like data 
 	 * connections.
	 * If the property is undefined the defaultValue will be returned.
	 * 
	 * @return the requested property, if the value does not exist defaultValue is used
	 */
	public String getProperty(String key,String defaultValue)
	{
		return properties.getProperty(key,defaultValue);
	}
	
	/**
	 * Fetches the connection alive state.
	 * 
	 * @return the current alive state of the connection 
	 */
	public boolean isAlive()
	{
		return alive;
	}
	
	/**
	 * Listens to another connection's messageRead events.
	 * 
	 * Queues the message with <code>postMessage</code> when autoWrite is running, 
	 * otherwise writes it to this connection directly.
	 * 
	 */
	public void messageRead(ConnectionInputEvent ie) 
	{
		try {
			if(postMessage(ie.getMessage()) == false)
				writeMessage(ie.getMessage());
		} catch (IOException ioe) {
			close();
		}
	}
	
	/** 
	 * Queues a message for the autoWrite loop. Returns false if autoWrite 
	 * has not been called. A null message only wakes the writer.
	 */
	public boolean postMessage(Message msg) 
	{
		boolean wasInserted = false;
		if(autoWriteCalled) {
			wasInserted = true;
			synchronized(outgoingLock) {
				if(msg != null)
					outgoing.insertLast(new AList.Entry(msg));
				outgoingLock.notify();
			}
		}
		return wasInserted;
	}
	
	/**
	 * Reads a message from the reader stream. Will return null if the stream returned EOF.
	 * 
	 * <br>
	 *
	 * It is possible that strange exceptions will be thrown, be aware of this.
	 */
	public Message readMessage() throws IOException
	{
		int size,headerSize;
		byte[] header,body;
		Message msg;
		int a,b,c,d;
		ensureOpen();
		synchronized(reader) {
			a = reader.read();
			if(a < 0) return null;
			b = reader.read();
			if(b < 0) return null;
			size = a; 
			size <<= 8; 
			size += b;
			c = reader.read();
			if(c < 0) return null;
			size <<= 8; 
			size += c;
			d = reader.read();
			if(d < 0) return null;
			size <<= 8; 
			size += d;
		
			a = reader.read();
			if(a < 0) return null;
			b = reader.read();
			if(b < 0) return null;
			headerSize = a; headerSize <<= 8; headerSize += b;
			
			if(size < 0 || size - headerSize - 2 < 0)
				throw new IOException("Invalid message size");
			int bodySize = size - headerSize - 2;
			
			header = new byte[headerSize];
			
			int headerOffset = 0;
			while(headerOffset < header.length) {
				int count = reader.read(header,headerOffset,headerSize - headerOffset);
				if(count < 0) return null;
				headerOffset += count;
			}
			
			ByteArrayOutputStream bodyStream = new ByteArrayOutputStream(Math.min(bodySize, 1024));
			byte[] chunk = new byte[1024];
			int remaining = bodySize;
			while(remaining > 0) {
				int count = reader.read(chunk,0,Math.min(chunk.length,remaining));
				if(count < 0) return null;
				bodyStream.write(chunk,0,count);
				remaining -= count;
			}
			body = bodyStream.toByteArray();

		}
		msg = new Message(header,body);
		ConnectionInputListener listener = inputListener;
		if(listener != null && msg != null)
			listener.messageRead(new ConnectionInputEvent(this,msg));
		
		return msg;
	}
	
	/** remove a registered ConnectionInputListener */
	public void removeConnectionInputListener(ConnectionInputListener listener)
	{
		inputListener = CoreEventMulticaster.remove(inputListener,listener);
	}

	/** remove a registered ConnectionStateListener */
	public void removeConnectionStateListener(ConnectionStateListener listener)
	{
		stateListener = CoreEventMulticaster.remove(stateListener,listener);
	}
		
	/**
	 * Sets a property with the given name. 
	 * Combined with <code>getProperty</code> this 
	 * can be used to implement stuff like data connections to other sockets
	 * transfering or receiving large amounts of data. 
	 * Although this feature may be used for any shared data of
	 * course...
	 */
	public void setProperty(String key,String value)
	{
		properties.setProperty(key,value);
	}
	
	public void stateChanged(ConnectionStateEvent cse) 
	{
		if(cse.getState() == ConnectionStateEvent.CONNECTION_CLOSED)
			close();
	}
	
	/**
	 * Writes a message to the writer stream.
	 * 
	 * <br>
	 *
	 * It is possible that strange exceptions will be thrown, be aware of this.
	 */
	public void writeMessage(Message msg) throws IOException
	{ 
		int size;
		byte[] header,body;
		ensureOpen();
		header = msg.getHeaderAsData();
		body = msg.getBodyAsData();
		size = header.length + body.length + 2;
		synchronized(writer) {
			writer.write(size >> 24 & 0xFF);
			writer.write(size >> 16 & 0xFF);
			writer.write(size >> 8 & 0xFF);
			writer.write(size & 0xFF);
			writer.write(header.length >> 8 & 0xFF);
			writer.write(header.length & 0xFF);
			writer.write(header,0,header.length);
			writer.write(body,0,body.length);
			writer.flush();
		}
	}
}
