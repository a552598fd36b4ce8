/*
 * Starts each kind of private server, registers the example package's EchoLogic under type 1, and
 * drives it over a raw socket with TestSupport's framing. The blocking PrivateServerPlugin is
 * started in a daemon thread, while PrivateServerRunnablePlugin is called directly and expected to
 * return. The last test starts the runnable server again on a second port: the connection to the
 * first port must close and the second port must keep answering.
 */
package com.cytatec;

import static com.cytatec.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.netty.util.HeartBeatTaskProtos.HeartBeatTask;
import com.cytatec.server.plugin.ServerPlugin;
import com.cytatec.server.plugin.impl.PrivateServerPlugin;
import com.cytatec.server.plugin.impl.PrivateServerRunnablePlugin;

import java.net.Socket;
import org.junit.jupiter.api.Test;

class PrivateServerPluginTest {

	/** A heartbeat is answered with a fresh one on the server's clock; other types run their logic. */
	static void answersHeartbeatAndRunsLogic(int port) throws Exception {
		try (Socket s = connect(port)) {
			long before = System.currentTimeMillis();
			// A sys_time of 1 lies far outside the window checked below, so a passing reply must
			// carry a value the server set.
			writeFrame(s, 0, HeartBeatTask.newBuilder().setSysTime(1).build().toByteArray());
			Frame heartbeat = readFrame(s);
			assertEquals(0, heartbeat.type());
			long sysTime = HeartBeatTask.parseFrom(heartbeat.payload()).getSysTime();
			assertTrue(sysTime >= before && sysTime <= System.currentTimeMillis(), "sys_time " + sysTime);

			writeFrame(s, 1, "ping".getBytes());
			Frame reply = readFrame(s);
			// The echo comes back as type 2 with the same payload.
			assertEquals(2, reply.type());
			assertEquals("ping", new String(reply.payload()));
		}
	}

	static void register(ServerPlugin plugin) throws Exception {
		// The bundle maps type 1 to the class name EchoLogic in com.cytatec.example, and the
		// assertion requires addLogic to report true.
		assertTrue(plugin.addLogic("com.cytatec.example", bundle("1=EchoLogic\n")));
	}

	@Test
	void privateServer() throws Exception {
		PrivateServerPlugin plugin = new PrivateServerPlugin();
		register(plugin);
		int port = freePort();
		background(() -> {
			plugin.startServer(port, 1, 1);
			return null;
		});
		answersHeartbeatAndRunsLogic(port);
	}

	@Test
	void privateServerRunsInItsOwnThread() throws Exception {
		PrivateServerRunnablePlugin plugin = new PrivateServerRunnablePlugin();
		register(plugin);
		int port = freePort();
		// No background thread here: this startServer must return while the server keeps running,
		// or the test would block.
		plugin.startServer(port, 1, 1);
		answersHeartbeatAndRunsLogic(port);
	}

	@Test
	void privateServerStartedAgainKeepsOnlyTheNewServer() throws Exception {
		PrivateServerRunnablePlugin plugin = new PrivateServerRunnablePlugin();
		// the logic table is shared: the echo logic may be there already
		plugin.addLogic("com.cytatec.example", bundle("1=EchoLogic\n"));
		int first = freePort();
		int second = freePort();
		plugin.startServer(first, 1, 1);
		try (Socket old = connect(first)) {
			plugin.startServer(second, 1, 1);
			// read returns -1 only once the old server has closed the connection; the 10 s read
			// timeout set by connect turns a hang into a failure.
			assertEquals(-1, old.getInputStream().read(), "the stopped server's connection is closed");
		}
		try (Socket s = connect(second)) {
			// past the 5 s after which a restart would come
			Thread.sleep(6500);
			writeFrame(s, 1, "still".getBytes());
			// Reading by type 2 skips any heartbeats that arrive during the sleep.
			assertEquals("still", new String(readFrame(s, 2).payload()));
		}
	}
}
