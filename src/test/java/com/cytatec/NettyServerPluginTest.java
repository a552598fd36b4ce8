/*
 * End-to-end tests of NettyServerPlugin over loopback sockets. As a server, it runs EchoLogic from
 * a bundle, calls the interceptor and the active listener, counts connections, and serves again
 * after ShutDown. As a client, it runs registered logic for frames the server sends and can answer
 * through the channel it gave that logic.
 */
package com.cytatec;

import static com.cytatec.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.interceptor.ExecuteLogicInterceptor;
import com.cytatec.netty.server.plugin.impl.NettyServerHandler;
import com.cytatec.netty.server.plugin.impl.NettyServerPlugin;
import com.cytatec.server.event.EventListener;
import com.cytatec.server.event.EventTypes;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class NettyServerPluginTest {

	@Test
	void serverRunsTheLogicOfEachPacketTypeAndComesBackAfterShutDown() throws Exception {
		NettyServerPlugin plugin = new NettyServerPlugin();
		// The bundle maps type 1 to EchoLogic, which replies with type 2 and the same payload.
		assertTrue(plugin.addLogic("com.cytatec.example", bundle("1=EchoLogic\n")));
		List<String> log = new CopyOnWriteArrayList<>();
		plugin.addExecuteLogicInterceptor(new ExecuteLogicInterceptor[] { new RecordingInterceptor("a", log) });
		BlockingQueue<NettyClientChannel> active = new LinkedBlockingQueue<>();
		plugin.addListener(EventTypes.CHANNEL_ACTIVE, new EventListener[] { active::add });
		int port = freePort();
		background(() -> {
			plugin.startServer(port, 1, 1);
			return null;
		});

		try (Socket s = connect(port)) {
			writeFrame(s, 1, "hello".getBytes());
			Frame reply = readFrame(s);
			assertEquals(2, reply.type());
			assertEquals("hello", new String(reply.payload()));
			// The active listener can fire on another thread, so poll waits up to five seconds.
			assertNotNull(active.poll(5, TimeUnit.SECONDS));
			// The after call can happen after the reply has reached the client, so the test waits
			// for both entries before comparing.
			await("the AFTER interceptor", () -> log.size() == 2);
			assertEquals(List.of("a:before:1", "a:after"), log);
			// One connection is counted while this socket is open.
			await("the connection count", () -> NettyServerHandler.channelSize() == 1);
		}

		plugin.ShutDown();
		// Loops until a plain connect fails, which means the port has stopped listening.
		await("the server to close", () -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return false;
			} catch (Exception e) {
				return true;
			}
		});
		// The same port serves again afterwards, with no new startServer call in this test.
		try (Socket s = connect(port)) {
			writeFrame(s, 1, "again".getBytes());
			assertEquals("again", new String(readFrame(s).payload()));
		}
	}

	@Test
	void clientRunsTheLogicOfPacketsFromTheServer() throws Exception {
		NettyServerPlugin plugin = new NettyServerPlugin();
		// Type 5 from the server goes to RecordingLogic, which records the channel it was given.
		plugin.addLogic(5, new RecordingLogic());
		try (ServerSocket server = new ServerSocket(0)) {
			// accept gives up after 10 seconds if the client never connects.
			server.setSoTimeout(10000);
			background(() -> {
				plugin.startClient("127.0.0.1", server.getLocalPort());
				return null;
			});
			try (Socket s = server.accept()) {
				writeFrame(s, 5, "from server".getBytes());
				RecordingLogic.Call call = RecordingLogic.CALLS.poll(10, TimeUnit.SECONDS);
				assertEquals("from server", call.payload());
				// Writing through the logic's channel sends a type 6 frame back to the server
				// socket.
				call.channel().write(6, "answer".getBytes());
				assertEquals("answer", new String(readFrame(s, 6).payload()));
			}
		}
	}
}
