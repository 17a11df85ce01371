package jeus.util.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a pipe descriptor; every byte given is written before a write returns.
 */
public class PipeOutputStream extends OutputStream {
	private int fd;

	private static native void pipeWrite(int fd, byte[] b, int off, int len) throws IOException;

	public PipeOutputStream(int fd) {
		this.fd = fd;
	}

	@Override
	public void write(int b) throws IOException {
		// Only the low eight bits of b are written, as OutputStream requires.
		write(new byte[]{(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		pipeWrite(fd, b, off, len);
	}
}
