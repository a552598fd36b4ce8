/*
 * End-to-end check of ExampleHost in server mode with PrivateServerPlugin. A REQUEST_TYPE frame
 * sent to the port comes back as a type 2 frame that carries the same payload.
 */
package com.cytatec;

import static com.cytatec.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.example.ExampleHost;

import java.net.Socket;
import org.junit.jupiter.api.Test;

class ExampleHostTest {

	@Test
	void serverModeEchoesThroughTheBundleLogic() throws Exception {
		int port = freePort();
		background(() -> {
			ExampleHost.main(new String[] { "com.cytatec.server.plugin.impl.PrivateServerPlugin", "server", String.valueOf(port) });
			return null;
		});
		try (Socket s = connect(port)) {
			writeFrame(s, ExampleHost.REQUEST_TYPE, "typed line".getBytes());
			Frame reply = readFrame(s, 2);
			assertEquals("typed line", new String(reply.payload()));
		}
	}
}
