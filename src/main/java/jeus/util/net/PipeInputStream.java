package jeus.util.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from the descriptor of a PipeSocketImpl. Each read waits at most the impl's current
 * timeout in milliseconds (0: no limit) and then throws java.net.SocketTimeoutException.
 */
public class PipeInputStream extends InputStream {
	private PipeSocketImpl impl;

	/**
	 * Reads up to len bytes into b at off; returns how many, or -1 at the end of the stream.
	 */
	private static native int pipeRead(int fd, byte[] b, int off, int len, int timeout) throws IOException;

	public PipeInputStream(PipeSocketImpl impl) {
		this.impl = impl;
	}

	@Override
	public int read() throws IOException {
		// The byte is returned as 0 to 255, so a 0xFF byte is not taken for -1 at end of stream.
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// The timeout is read from the impl on every call, so a change applies from the next read.
		return pipeRead(impl.getFileDescriptor(), b, off, len, impl.getTimeout());
	}
}
