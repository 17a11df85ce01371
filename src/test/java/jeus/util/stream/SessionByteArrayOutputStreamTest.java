/*
 * Checks SessionByteArrayOutputStream's in-place int patch and how clear treats a buffer depending
 * on whether it grew beyond the maximum.
 */
package jeus.util.stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SessionByteArrayOutputStreamTest {
	@Test
	void writeIntPatchesBigEndianBytes() {
		SessionByteArrayOutputStream out = new SessionByteArrayOutputStream();
		out.write(new byte[6], 0, 6);
		// Writes most significant byte first at offset 1 without changing the count: 0x01020304
		// lands as 1, 2, 3, 4 in positions 1 to 4.
		out.writeInt(1, 0x01020304);
		assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 0}, Arrays.copyOf(out.getByteArray(), out.getCount()));
	}

	@Test
	void clearShrinksOnlyABufferThatGrewPastMax() {
		SessionByteArrayOutputStream out = new SessionByteArrayOutputStream(4, 8);
		out.write(new byte[8], 0, 8);
		byte[] grown = out.getByteArray();
		out.clear();
		assertEquals(0, out.getCount());
		// Eight bytes fit within the maximum, so clear only resets the count and keeps the same
		// array; nine bytes exceed it, and clear then returns to a 4-byte array.
		assertSame(grown, out.getByteArray());

		out.write(new byte[9], 0, 9);
		out.clear();
		assertEquals(4, out.getByteArray().length);
		assertEquals(40, new SessionByteArrayOutputStream(4, 4).getMaxSize());
	}
}
