/*
 * Exercises the pipe sockets against the loaded native library. Each test gets a fresh
 * PipeSocketImpl listening on a file in a temporary directory; clients connect to that path, and
 * server.accept returns the peer PipeSocket. The tests cover data in both directions, end of
 * stream after the peer closes, read timeouts, string forms, connect and listen errors, and buffer
 * sizes and options. Each listening impl is closed after its test.
 */
package jeus.util.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.nio.ByteOrder;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PipeSocketTest {
	@TempDir
	Path dir;

	private String path;
	private PipeSocketImpl server;

	@BeforeEach
	void listen() throws IOException {
		path = dir.resolve("pipe").toString();
		server = new PipeSocketImpl(path);
		server.listen(5);
	}

	@AfterEach
	void closeServer() throws IOException {
		server.close();
	}

	/**
	 * One read may return fewer bytes than asked, so the loop continues until length bytes have
	 * arrived and fails the test on end of stream or a zero-byte read.
	 */
	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] buf = new byte[length];
		for (int off = 0; off < length;) {
			int n = in.read(buf, off, length - off);
			assertTrue(n > 0, "end of stream after " + off + " bytes");
			off += n;
		}
		return buf;
	}

	@Test
	void theBuiltLibraryIsLoaded() {
		assertTrue(JeusNetUtil.pipeSupported);
		// Both values come from the native side: byte order must match the JVM's, and getenv must
		// agree with System.getenv.
		assertEquals(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN, PipeSocket.BIG_ENDIAN);
		assertEquals(System.getenv("PATH"), PipeSocketImpl.getenv("PATH"));
	}

	@Test
	void bytesFlowBothWaysUntilThePeerCloses() throws IOException {
		PipeSocket client = new PipeSocket(path, 9000);
		client.connect(true);
		PipeSocket accepted = server.accept();

		client.getOutputStream().write("hello".getBytes());
		assertEquals("hello", new String(readFully(accepted.getInputStream(), 5)));

		byte[] data = new byte[20000];
		// Byte values wrap through 0 to 255, so the large write checks both order and
		// completeness.
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		accepted.getOutputStream().write(data);
		accepted.getOutputStream().write(7);
		InputStream in = client.getInputStream();
		assertArrayEquals(data, readFully(in, data.length));
		assertEquals(7, in.read());

		accepted.close();
		// Once the peer has closed, read returns -1 instead of waiting.
		assertEquals(-1, in.read());
		client.close();
	}

	@Test
	void webtoBSocketConnectsOnANewDescriptorAndTimesOut() throws IOException {
		WebtoBDomainSocket client = new WebtoBDomainSocket(path, 9000, 2);
		client.connect(false);
		PipeSocket accepted = server.accept();
		// The client's string carries the constructor's 2 and 9000 and its live descriptor; the
		// accepted side shows 0 in their place, and its impl shows the path.
		assertEquals("unix(hth-2:9000:" + client.getfd() + ")", client.toString());
		assertEquals("unix(0:" + accepted.getfd() + ")", accepted.toString());
		assertEquals("unix(" + path + " " + accepted.getfd() + ")", accepted.getImpl().toString());

		client.setSoTimeout(100);
		assertEquals(100, client.getSoTimeout());
		// With nothing sent yet, the read waits the 100 ms timeout and throws; a byte sent
		// afterwards is still read normally.
		assertThrows(SocketTimeoutException.class, () -> client.getInputStream().read());
		accepted.getOutputStream().write('x');
		assertEquals('x', client.getInputStream().read());

		client.close();
		// After close, the client reports its descriptor as -1.
		assertEquals("unix(hth-2:9000:-1)", client.toString());
		accepted.close();
	}

	@Test
	void connectToAMissingPathFails() throws IOException {
		String missing = dir.resolve("missing").toString();
		PipeSocket client = new PipeSocket(missing, 1);
		IOException e = assertThrows(IOException.class, () -> client.connect(true));
		assertEquals("cannot connect to the pipe " + missing, e.getMessage());
		// The server from the setup still holds path, so a second listen there fails.
		e = assertThrows(IOException.class, () -> new PipeSocketImpl(path).listen(5));
		assertEquals("cannot listen on the pipe " + path, e.getMessage());
	}

	@Test
	void bufferSizesAndOptions() throws IOException {
		PipeSocket client = new PipeSocket(path, 1);
		client.connect(true);
		client.setSendBufferSize(65536);
		// The checks allow the system to grant more than the size requested.
		assertTrue(client.getSendBufferSize() >= 65536);
		client.setReceiveBufferSize(65536);
		assertTrue(client.getReceiveBufferSize() >= 65536);
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> client.setReceiveBufferSize(0));
		assertEquals("buffer size must be positive: 0", e.getMessage());

		client.getImpl().setOption(SocketOptions.SO_SNDBUF, 32768);
		assertTrue((Integer) client.getImpl().getOption(SocketOptions.SO_SNDBUF) >= 32768);
		// SO_LINGER is refused, and its option id appears in the message.
		SocketException unsupported = assertThrows(SocketException.class, () -> client.getImpl().setOption(SocketOptions.SO_LINGER, 1));
		assertEquals("unsupported socket option " + SocketOptions.SO_LINGER, unsupported.getMessage());

		// A PipeSocket built with a null impl fails on getfd with IllegalStateException.
		IllegalStateException noImpl = assertThrows(IllegalStateException.class, () -> new PipeSocket(path, (PipeSocketImpl) null).getfd());
		assertEquals("the pipe socket has no implementation", noImpl.getMessage());
		client.close();
	}
}
