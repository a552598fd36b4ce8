/*
 * Starts a PrivateClientPlugin toward one listening socket, then starts it again toward a second
 * socket while the first connection is still open. The old connection is read until end of stream.
 * Both sockets must then stay without a new connection for longer than the reconnect delay.
 */
package com.cytatec;

import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.server.plugin.impl.PrivateClientPlugin;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import org.junit.jupiter.api.Test;

/** A client started again while connected; in its own JVM, as no other client may reconnect. */
class PrivateClientRestartTest {

	@Test
	void aNewStartEndsTheOldClientAndStartsNoOther() throws Exception {
		PrivateClientPlugin plugin = new PrivateClientPlugin();
		try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(0)) {
			first.setSoTimeout(15000);
			second.setSoTimeout(15000);
			// This overload takes an InetSocketAddress; the restart below uses the host-and-port
			// form.
			plugin.StartClient(new InetSocketAddress("127.0.0.1", first.getLocalPort()));
			try (Socket old = first.accept()) {
				plugin.startClient("127.0.0.1", second.getLocalPort());
				try (Socket current = second.accept()) {
					old.setSoTimeout(10000);
					long end = System.currentTimeMillis() + 10000;
					int read;
					// Drains whatever the old client still sends, such as heartbeats, until read
					// returns -1 or 10 s pass; a silent stream makes read throw
					// SocketTimeoutException instead.
					while ((read = old.getInputStream().read()) != -1 && System.currentTimeMillis() < end)
						;
					assertEquals(-1, read, "the stopped client's connection is closed");

					// the stopped client schedules no reconnect of its own
					second.setSoTimeout(7000);
					// 7 s is longer than the 5 s after which a closed client connects again, so
					// any reconnect would be accepted here and fail the test.
					assertThrows(SocketTimeoutException.class, second::accept);
					first.setSoTimeout(1000);
					assertThrows(SocketTimeoutException.class, first::accept);
				}
			}
		}
	}
}
