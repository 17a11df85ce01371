/*
 * Wraps native pipe-socket calls around one descriptor held in a JeusFileDescriptor. A client
 * either opens a socket with getPipeSocket and then connects it, or connects in one step with
 * connect(false). A server calls listen, then accept, which wraps each accepted descriptor in a
 * new PipeSocket. Native results of zero or below become IOExceptions naming the path. close
 * releases the descriptor and drops the wrapper, after which getFileDescriptor returns -1.
 */
package jeus.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketOptions;

import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_NetUtil;

public class PipeSocketImpl {
	private String path;
	private JeusFileDescriptor fd;
	/**
	 * Set by listen and read by accept; after listen it holds the same value as fd.
	 */
	private int listenfd;
	/**
	 * SO_TIMEOUT value, kept only on the Java side and exposed through getTimeout.
	 */
	private int timeout;
	private native int pipeConnect(String path) throws IOException;
	private native int pipeSocketConnect(int fd, String path) throws IOException;

	private native int pipeSocket() throws IOException;

	private native int setsndbuf(int fd, int size);

	private native int getsndbuf(int fd);

	private native int setrcvbuf(int fd, int size);

	private native int getrcvbuf(int fd);

	private native int pipeListen(String path, int backlog) throws IOException;

	private native int pipeAccept(int listenfd) throws IOException;

	private native void pipeClose(int fd) throws IOException;

	private native void setsockopt(int fd, int opt, Object val)
			throws SocketException;

	private native Object getsockopt(int fd, int opt) throws SocketException;

	static native boolean isBigEndian();

	public static native String getenv(String key);
	// 触发 JeusNetUtil 的初始化以加载本地库
	static {
		boolean pipeSupport = JeusNetUtil.pipeSupported;
	}


	/**
	 * Starts at descriptor -1, so connect(String) fails until getPipeSocket or connect(boolean)
	 * supplies a real one.
	 */
	public PipeSocketImpl(String path) {
		this.path = path;
		this.fd = new JeusFileDescriptor(-1);
	}

	private PipeSocketImpl(String path, JeusFileDescriptor fd) {
		this.path = path;
		this.fd = fd;
	}

	/**
	 * isStart true passes the current descriptor to pipeSocketConnect and updates the wrapper in
	 * place; false replaces the wrapper with a new one from pipeConnect.
	 */
	public void connect(boolean isStart) throws IOException {
		if (isStart) {
			fd
					.setFileDescriptor(pipeSocketConnect(
							fd.getFileDescriptor(), path));
		} else {
			fd = new JeusFileDescriptor(pipeConnect(path));
		}
		if (fd.getFileDescriptor() <= 0) {
			throw new IOException(JeusMessageBundles.getMessage(
					JeusMessage_NetUtil._0002, new Object[]{path}));
		}
	}

	public void connect(String path) throws IOException {
		// Rejects a closed or never-created descriptor before native code runs; 0 passes this
		// check but a returned 0 fails the one below.
		if (fd == null || fd.getFileDescriptor() < 0) {
			throw new IOException(JeusMessageBundles.getMessage(
					JeusMessage_NetUtil._0002, new Object[]{path}));
		}
		
		fd.setFileDescriptor(pipeSocketConnect(fd.getFileDescriptor(), path));
		if (fd.getFileDescriptor() <= 0) {
			throw new IOException(JeusMessageBundles.getMessage(
					JeusMessage_NetUtil._0002, new Object[]{path}));
		}
	}

	public void getPipeSocket() throws IOException {
		fd = new JeusFileDescriptor(pipeSocket());
		if (fd.getFileDescriptor() <= 0) {
			throw new IOException(JeusMessageBundles.getMessage(
					JeusMessage_NetUtil._0003, new Object[]{path}));
		}
	}

	public void listen(int backlog) throws IOException {
		// The listening descriptor also sits in fd, so close on this impl closes the listener.
		fd = new JeusFileDescriptor(pipeListen(path, backlog));
		if (fd.getFileDescriptor() <= 0) {
			throw new IOException(JeusMessageBundles.getMessage(
					JeusMessage_NetUtil._0004, new Object[]{path}));
		}
		listenfd = fd.getFileDescriptor();
	}

	public PipeSocket accept() throws IOException {
		// This local fd shadows the field; the accepted descriptor goes only to the new impl,
		// leaving the listener unchanged.
		int fd = pipeAccept(listenfd);
		if (fd <= 0) {
			throw new IOException(JeusMessageBundles.getMessage(
					JeusMessage_NetUtil._0005, new Object[]{path}));
		}

		PipeSocketImpl client_impl = new PipeSocketImpl(path,
				new JeusFileDescriptor(fd));
		return new PipeSocket(path, client_impl);
	}

	/**
	 * The input stream receives this impl itself, while the output stream gets only the descriptor
	 * number as it is at this moment.
	 */
	public InputStream getInputStream() throws IOException {
		return new PipeInputStream(this);
	}
	
	public OutputStream getOutputStream() throws IOException {
		return new PipeOutputStream(fd.getFileDescriptor());
	}
		
	public int setSendBufferSize(int size) {
		return setsndbuf(fd.getFileDescriptor(), size);
	}
	
	public int getSendBufferSize() {
		return getsndbuf(fd.getFileDescriptor());
	}
	
	public int setReceiveBufferSize(int size) {
		return setrcvbuf(fd.getFileDescriptor(), size);
	}
	
	public int getReceiveBufferSize() {
		return getrcvbuf(fd.getFileDescriptor());
	}
	
	/**
	 * SO_SNDBUF goes to native setsockopt; SO_TIMEOUT is kept only in the field and must be an
	 * Integer or a ClassCastException follows; any other option throws SocketException.
	 */
	public void setOption(int opt, Object val) throws SocketException {
		switch (opt) {
		case SocketOptions.SO_SNDBUF:
		    setsockopt(fd.getFileDescriptor(), SocketOptions.SO_SNDBUF, val);
		    break;
		case SocketOptions.SO_TIMEOUT:
			timeout = ((Integer)val).intValue();
			break;
		default:
			throw new SocketException(JeusMessageBundles.getMessage(
					JeusMessage_NetUtil._0006, new Object[]{String.valueOf(opt)}));
		}
	}

	public Object getOption(int opt) throws SocketException {
		switch (opt) {
		case SocketOptions.SO_SNDBUF:
			return getsockopt(fd.getFileDescriptor(), SocketOptions.SO_SNDBUF);
		case SocketOptions.SO_TIMEOUT:
			return Integer.valueOf(timeout);
		default:
			throw new SocketException(JeusMessageBundles.getMessage(
					JeusMessage_NetUtil._0006, new Object[]{String.valueOf(opt)}));
		}
	}
	
	public int getFileDescriptor() {
		if (fd == null) return -1;
		return fd.getFileDescriptor();
	}

	/**
	 * A second close does nothing because fd is already null.
	 */
	public void close() throws IOException {
		if (fd != null) {
			pipeClose(fd.getFileDescriptor());
			fd.setFileDescriptor(-1);
			fd = null;
		}
	}

	int getTimeout() {
		return timeout;
	}
	
	/**
	 * After close, fd is null and prints as null.
	 */
	public String toString() {
		return "unix(" + path + " " + fd + ")";
	}
}
