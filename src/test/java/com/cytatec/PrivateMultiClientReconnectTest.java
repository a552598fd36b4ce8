/*
 * Runs a PrivateServerPlugin in a daemon thread and points a PrivateMultiClientPlugin at it. The
 * server is then shut down, and PrivateServerHandler.channelSize must fall to zero and climb back
 * to the thread count. The final check, after a long sleep, shows that the clients settle there
 * without opening extra connections.
 */
package com.cytatec;

import static com.cytatec.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.server.plugin.impl.PrivateMultiClientPlugin;
import com.cytatec.server.plugin.impl.PrivateServerHandler;
import com.cytatec.server.plugin.impl.PrivateServerPlugin;

import java.net.InetSocketAddress;
import org.junit.jupiter.api.Test;

class PrivateMultiClientReconnectTest {

	@Test
	void settlesOnOneConnectionPerThreadAfterTheServerReturns() throws Exception {
		PrivateServerPlugin server = new PrivateServerPlugin();
		int port = freePort();
		background(() -> {
			server.startServer(port, 1, 1);
			return null;
		});
		// Connecting once and closing waits until the background server is listening, before the
		// clients start.
		connect(port).close();
		int threads = PrivateMultiClientPlugin.getCreateThreadCount();
		new PrivateMultiClientPlugin().StartClient(new InetSocketAddress("127.0.0.1", port));
		await("the first connections", () -> PrivateServerHandler.channelSize() == threads);

		// closes every connection; the server binds the port again 5 s later
		server.ShutDown();
		await("the server down", () -> PrivateServerHandler.channelSize() == 0);
		await("the reconnect", () -> PrivateServerHandler.channelSize() == threads);
		// 10.5 s is longer than two 5 s delays, so any extra reconnects would show in the count.
		Thread.sleep(10500);
		assertEquals(threads, PrivateServerHandler.channelSize());
	}
}
