/*
 * Checks that PrivateMultiClientPlugin opens one connection per thread, getCreateThreadCount of
 * them, and that PrivateMultiClientHandler counts exactly that many. A frame from the server side
 * must reach the registered logic, and two calls to getClientChannel must return different
 * channels when there is more than one. A later startClient with host and port must connect to a
 * new socket. The accepted sockets are closed in the finally block whatever the outcome.
 */
package com.cytatec;

import static com.cytatec.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.server.plugin.impl.PrivateMultiClientHandler;
import com.cytatec.server.plugin.impl.PrivateMultiClientPlugin;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class PrivateMultiClientPluginTest {

	@Test
	void oneConnectionPerThreadUsedRoundRobin() throws Exception {
		PrivateMultiClientPlugin plugin = new PrivateMultiClientPlugin();
		// the first registration in a new process
		plugin.addLogic(7, new RecordingLogic());
		// Read before starting, so the loop below accepts exactly that many connections.
		int threads = PrivateMultiClientPlugin.getCreateThreadCount();
		List<Socket> accepted = new ArrayList<>();
		try (ServerSocket server = new ServerSocket(0)) {
			server.setSoTimeout(15000);
			plugin.StartClient(new InetSocketAddress("127.0.0.1", server.getLocalPort()));
			for (int i = 0; i < threads; i++)
				accepted.add(server.accept());
			await("every connection registered", () -> PrivateMultiClientHandler.channelSize() == threads);
			// The pause and the repeated check show that the count stays at threads rather than
			// only passing through it.
			Thread.sleep(500);
			assertEquals(threads, PrivateMultiClientHandler.channelSize());

			writeFrame(accepted.get(0), 7, "to client".getBytes());
			assertEquals("to client", RecordingLogic.CALLS.poll(10, TimeUnit.SECONDS).payload());

			NettyClientChannel first = plugin.getClientChannel();
			NettyClientChannel second = plugin.getClientChannel();
			assertNotNull(first);
			// With a single thread both calls may return the same channel, so the check applies
			// only to more than one.
			if (threads > 1)
				assertNotSame(first, second);

			// a start with an IP and port goes there, not to the address given before
			try (ServerSocket other = new ServerSocket(0)) {
				other.setSoTimeout(15000);
				plugin.startClient("127.0.0.1", other.getLocalPort());
				other.accept().close();
			}
		} finally {
			for (Socket s : accepted)
				s.close();
		}
	}
}
