/*
 * Mutable holder for a native descriptor number, which setFileDescriptor may replace; toString
 * gives just the number.
 */
package jeus.util.net;

/**
 * A native descriptor number; -1 means none.
 */
public class JeusFileDescriptor {
	private int fd;

	public JeusFileDescriptor(int fd) {
		this.fd = fd;
	}

	public int getFileDescriptor() {
		return fd;
	}

	public void setFileDescriptor(int fd) {
		this.fd = fd;
	}

	public String toString() {
		return String.valueOf(fd);
	}
}
