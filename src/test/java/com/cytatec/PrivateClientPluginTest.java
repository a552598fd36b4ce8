/*
 * Drives a PrivateClientPlugin against a plain loopback ServerSocket that plays the server, using
 * TestSupport's framing of a 2-byte length, a 4-byte type and the payload. The client's first
 * frame must be a type-0 heartbeat. A type-7 frame must reach the registered RecordingLogic, and a
 * write through the client channel must arrive at the socket. After the server side closes, a
 * second connection must be accepted.
 */
package com.cytatec;

import static com.cytatec.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.netty.util.HeartBeatTaskProtos.HeartBeatTask;
import com.cytatec.server.plugin.impl.PrivateClientPlugin;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class PrivateClientPluginTest {

	@Test
	void clientSendsHeartbeatsRunsItsLogicAndReconnects() throws Exception {
		PrivateClientPlugin plugin = new PrivateClientPlugin();
		plugin.addLogic(7, new RecordingLogic());
		try (ServerSocket server = new ServerSocket(0)) {
			// With 15 s, accept fails with SocketTimeoutException instead of blocking forever, and
			// the wait still covers the 5 s reconnect delay.
			server.setSoTimeout(15000);
			plugin.startClient("127.0.0.1", server.getLocalPort());
			try (Socket s = server.accept()) {
				long before = System.currentTimeMillis();
				Frame heartbeat = readFrame(s);
				assertEquals(0, heartbeat.type());
				// The 5000 ms of slack allows for a heartbeat stamped before the test read its own
				// clock.
				assertTrue(HeartBeatTask.parseFrom(heartbeat.payload()).getSysTime() >= before - 5000);

				writeFrame(s, 7, "to client".getBytes());
				// poll returns null after 10 s, so a missing call fails with a
				// NullPointerException rather than hanging.
				assertEquals("to client", RecordingLogic.CALLS.poll(10, TimeUnit.SECONDS).payload());

				plugin.getClientChannel().write(8, "to server".getBytes());
				// Reading by type skips any heartbeats sent in between.
				assertEquals("to server", new String(readFrame(s, 8).payload()));
			}
			// the server side closed: the client connects again 5 s later
			try (Socket again = server.accept()) {
				await("the new client channel", () -> plugin.getClientChannel() != null);
			}
		}
	}
}
