/*
 * Checks NettyServerChannel's per-connection key-value store, then its frame writes, IP lookup,
 * equality and close over a real loopback socket.
 */
package com.cytatec;

import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.netty.server.channel.impl.NettyServerChannel;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.DataInputStream;
import org.junit.jupiter.api.Test;

class NettyServerChannelTest {

	@Test
	void keyMapIgnoresEmptyKeysAndNullValues() throws Exception {
		NettyServerChannel channel = new NettyServerChannel(new EmbeddedChannel(new ChannelInboundHandlerAdapter()).pipeline().firstContext());
		// Neither the empty key nor the null value is stored, as the next two checks show, and a
		// null key must not throw.
		channel.put(null, "v");
		channel.put("", "v");
		channel.put("k", null);
		assertFalse(channel.ContainsKey(""));
		assertNull(channel.get("k"));

		channel.put("k", "v");
		assertTrue(channel.ContainsObject("k", "v"));
		assertFalse(channel.ContainsObject("k", "w"));
		assertFalse(channel.ContainsObject("none", "v"));
		// With the String sample "" it returns "v"; with the Integer sample 0 it returns null.
		String found = channel.getContainsObject("k", "");
		assertEquals("v", found);
		assertNull(channel.getContainsObject("k", 0));
		assertEquals("v", channel.getAndRemove("k"));
		assertNull(channel.get("k"));
	}

	@Test
	void framesWritesOnARealConnectionAndClosesIt() throws Exception {
		TestSupport.Connection c = TestSupport.connection();
		NettyServerChannel channel = new NettyServerChannel(c.ctx());
		DataInputStream in = new DataInputStream(c.socket().getInputStream());

		// A frame is a 4-byte big-endian type followed by the raw data, with no length field in
		// between.
		channel.write(7, "abc".getBytes());
		assertEquals(7, in.readInt());
		byte[] data = new byte[3];
		in.readFully(data);
		assertEquals("abc", new String(data));

		// Writability from a thread other than the event loop
		channel.Writability(9, "xy".getBytes());
		// Writability delivers the same frame layout as write.
		assertEquals(9, in.readInt());
		in.readFully(data, 0, 2);

		assertEquals("127.0.0.1", channel.getIP());
		// Equality follows the wrapped context: two wrappers of c.ctx() are equal, while a wrapper
		// of another channel's context is not.
		assertTrue(channel.equals(new NettyServerChannel(c.ctx())));
		assertFalse(channel.equals(new NettyServerChannel(new EmbeddedChannel(new ChannelInboundHandlerAdapter()).pipeline().firstContext())));

		channel.put("k", "v");
		// close clears the stored keys and closes the connection, so the socket then reads end of
		// stream.
		channel.close();
		assertNull(channel.get("k"));
		assertEquals(-1, in.read());
	}
}
