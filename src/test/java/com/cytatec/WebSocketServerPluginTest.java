/*
 * Starts one WebSocketServerPlugin for the whole class, with a JSON echo logic, a RecordingLogic
 * for binary type 21 and one RecordingInterceptor, then talks to it over raw sockets using
 * TestSupport's handshake and frame helpers. Text frames are routed by their Name field and binary
 * frames by a 4-byte type prefix, and the interceptor's log records the order of the before and
 * after calls. A plain HTTP request without an upgrade must be refused with 400, and the plugin's
 * client mode must connect out.
 */
package com.cytatec;

import static com.cytatec.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.interceptor.ExecuteLogicInterceptor;
import com.cytatec.websocket.plugin.impl.WebSocketServerPlugin;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebSocketServerPluginTest {

	static final WebSocketServerPlugin plugin = new WebSocketServerPlugin();
	/**
	 * CopyOnWriteArrayList because the interceptor appends from server threads while the test
	 * thread reads.
	 */
	static final List<String> log = new CopyOnWriteArrayList<>();
	static int port;

	@BeforeAll
	static void startServer() throws Exception {
		assertTrue(plugin.addLogic("com.cytatec.example", bundle("JsonEchoLogic=JsonEchoLogic\n")));
		plugin.addLogic(21, new RecordingLogic());
		plugin.addExecuteLogicInterceptor(new ExecuteLogicInterceptor[] { new RecordingInterceptor("a", log) });
		port = freePort();
		background(() -> {
			plugin.startServer(port, 1, 1);
			return null;
		});
	}

	@Test
	void upgradedConnectionRunsJsonAndBinaryLogicAndAnswersPing() throws Exception {
		try (Socket s = connect(port)) {
			assertEquals("HTTP/1.1 101 Switching Protocols", upgrade(s));

			String json = "{\"Name\":\"JsonEchoLogic\",\"text\":\"中文\"}";
			writeWsFrame(s, 1, json.getBytes(StandardCharsets.UTF_8));
			Frame echo = readWsFrame(s);
			assertEquals(1, echo.type());
			assertEquals(json, new String(echo.payload(), StandardCharsets.UTF_8));

			// a text frame naming no logic leaves the connection working
			writeWsFrame(s, 1, "{\"Name\":\"Nobody\"}".getBytes());
			// Opcode 9 is a ping and must be answered by a pong (10) with the same payload, which
			// also shows that the unmatched text frame left the connection open.
			writeWsFrame(s, 9, "p1".getBytes());
			Frame pong = readWsFrame(s);
			assertEquals(10, pong.type());
			assertEquals("p1", new String(pong.payload()));

			// Binary layout: a 4-byte big-endian type, here 21, followed by the payload, so 4 + 3
			// = 7 bytes for "bin".
			writeWsFrame(s, 2, ByteBuffer.allocate(7).putInt(21).put("bin".getBytes()).array());
			RecordingLogic.Call call = RecordingLogic.CALLS.poll(10, TimeUnit.SECONDS);
			assertEquals("bin", call.payload());
			assertNotNull(call.channel());
			// The after entry can be logged after the logic has already queued its call, so the
			// test waits for all four entries.
			await("the AFTER interceptor", () -> log.size() == 4);
			// Exactly four entries: the Nobody frame left none in the log.
			assertEquals(List.of("a:before:JsonEchoLogic", "a:after", "a:before:21", "a:after"), log);

			// Opcode 8 is close; the server must answer with its own close frame and then end the
			// connection, so read returns -1.
			writeWsFrame(s, 8, new byte[0]);
			assertEquals(8, readWsFrame(s).type());
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	void requestThatIsNoUpgradeGets400() throws Exception {
		try (Socket s = connect(port)) {
			s.getOutputStream().write("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
			assertEquals("HTTP/1.1 400 Bad Request", readHttpHead(s));
		}
	}

	@Test
	void clientConnects() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			server.setSoTimeout(10000);
			background(() -> {
				// startClient may block, so it runs in a daemon thread while accept waits up to 10
				// s for the connection.
				plugin.startClient("127.0.0.1", server.getLocalPort());
				return null;
			});
			server.accept().close();
		}
	}
}
