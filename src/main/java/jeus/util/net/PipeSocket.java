/*
 * A Socket subclass that hands streams, timeout, buffer sizes and close to a PipeSocketImpl bound
 * to a path instead of a network address. Both address getters return the local address constant.
 * The TCP options no-delay, linger and keep-alive are accepted but change nothing. The
 * path-and-port constructor creates an unconnected native socket for a connect method to attach.
 * The path-and-impl constructor wraps a descriptor that already exists, such as one from accept.
 */
package jeus.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketOptions;

import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_NetUtil;

public class PipeSocket extends Socket {
	private PipeSocketImpl impl;
	private String path; 
	private int port;    
	private int localport = -1;
	/**
	 * Byte order reported by the native library, read once when this class loads; loading
	 * PipeSocketImpl first triggers JeusNetUtil's library load.
	 */
	public static final boolean BIG_ENDIAN = PipeSocketImpl.isBigEndian();

	/**
	 * Opens the native socket through getPipeSocket without connecting it; port is only stored for
	 * getPort and toString.
	 */
	public PipeSocket(String path, int port) throws IOException {
		this.path = path;
		this.port = port;
		getPipeSocketImpl(this.path);
	}

	/**
	 * Wraps an impl that already owns a descriptor, as PipeSocketImpl.accept builds it; port stays
	 * 0 here.
	 */
	public PipeSocket(String path, PipeSocketImpl si) {
		this.path = path;
		this.impl = si;
	}

	/**
	 * With doConnect it connects through connect(false), which replaces the descriptor with one
	 * from pipeConnect instead of reusing one.
	 */
	protected void createImpl(String path, boolean doConnect) throws IOException {
		impl = new PipeSocketImpl(path);
		if (doConnect) {
			impl.connect(false);
		}
	}

	protected void getPipeSocketImpl(String path) throws IOException {
		impl = new PipeSocketImpl(path);
		impl.getPipeSocket();
	}

	/**
	 * true connects the existing descriptor to the impl's own path, false opens a fresh
	 * connection; either way a native result of 0 or below throws.
	 */
	public void connect(boolean isStart) throws IOException {
		impl.connect(isStart);
	}

	public void connect(String path) throws IOException {
		impl.connect(path);
	}

	protected PipeSocketImpl getImpl() {
		return impl;
	}

	public String getPath() {
		return path;
	}

	@Override
    public InetAddress getInetAddress() {
		return NetworkConstants.LOCAL_INETADDRESS;
	}

	@Override
    public InetAddress getLocalAddress() {
		return NetworkConstants.LOCAL_INETADDRESS;
	}

	@Override
    public int getPort() {
		return port;
	}

	@Override
    public int getLocalPort() {
		return localport;
	}

	@Override
    public InputStream getInputStream() throws IOException {
		return impl.getInputStream();
	}

	@Override
    public OutputStream getOutputStream() throws IOException {
		return impl.getOutputStream();
	}

	/**
	 * The timeout is stored as a plain field in the impl and is not passed to the native socket.
	 */
	public synchronized void setSoTimeout(int timeout) throws SocketException {
		impl.setOption(SocketOptions.SO_TIMEOUT, Integer.valueOf(timeout));
	}

	/**
	 * Falls back to 0 if the stored option is not an Integer.
	 */
	public synchronized int getSoTimeout() throws SocketException {
		Object o = impl.getOption(SocketOptions.SO_TIMEOUT);
		if (o instanceof Integer)
			return ((Integer) o).intValue();
		else
			return 0;
	}

	/**
	 * Zero and negative sizes are rejected before native code is reached; the native return value
	 * is dropped.
	 */
	public synchronized void setSendBufferSize(int size) throws SocketException {
		if (!(size > 0))
			throw new IllegalArgumentException(JeusMessageBundles.getMessage(
					JeusMessage_NetUtil._0007, new Object[]{String.valueOf(size)}));
		impl.setSendBufferSize(size);
	}

	public synchronized int getSendBufferSize() throws SocketException {
		return impl.getSendBufferSize();
	}

	public synchronized void setReceiveBufferSize(int size)
			throws SocketException {
		if (!(size > 0))
			throw new IllegalArgumentException(JeusMessageBundles.getMessage(
					JeusMessage_NetUtil._0007, new Object[]{String.valueOf(size)}));
		impl.setReceiveBufferSize(size);
	}

	public synchronized int getReceiveBufferSize() throws SocketException {
		return impl.getReceiveBufferSize();
	}

	/**
	 * Accepted for Socket compatibility but has no effect; the matching getters return fixed
	 * values.
	 */
	public void setTcpNoDelay(boolean flag) {
	}

	public boolean getTcpNoDelay() {
		return false;
	}

	public void setSoLinger(boolean flag, int onoff) {
	}

	public int getSoLinger() {
		return -1;
	}

	public boolean getKeepAlive() throws SocketException {
		return false;
	}

	public void setKeepAlive(boolean flag) throws SocketException {
	}

	public synchronized void close() throws IOException {
		impl.close();
	}

	/**
	 * Throws only when impl is null; after close, impl still exists and this returns -1.
	 */
	public int getfd() {
		if (impl == null) {
			throw new IllegalStateException(JeusMessageBundles
					.getMessage(JeusMessage_NetUtil._0008));
		}
		return impl.getFileDescriptor();
	}

	/**
	 * Example: port 9000 and descriptor 15 give unix(9000:15).
	 */
	@Override
    public String toString() {
		return "unix(" + port + ":" + impl.getFileDescriptor() + ")";
	}
}
