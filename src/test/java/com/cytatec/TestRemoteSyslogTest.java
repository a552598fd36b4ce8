/*
 * Points logback at a loopback UDP listener through the syslog.host and syslog.port system
 * properties, runs TestRemoteSyslog.main and checks the single datagram received.
 */
package com.cytatec;

import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.netty.server.log.TestRemoteSyslog;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class TestRemoteSyslogTest {

	@Test
	void lineReachesTheSyslogListenerSetBySystemProperties() throws Exception {
		try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			listener.setSoTimeout(10000);
			System.setProperty("syslog.host", "127.0.0.1");
			System.setProperty("syslog.port", String.valueOf(listener.getLocalPort()));
			LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
			// Resetting and reconfiguring makes logback read its configuration again now that the
			// properties are set; a configuration loaded earlier would keep the old values.
			context.reset();
			new ContextInitializer(context).autoConfig();

			TestRemoteSyslog.main(new String[0]);

			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			listener.receive(packet);
			String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			// <14> is the syslog priority for facility user (1) and severity informational (6): 1
			// × 8 + 6 = 14. The logged message, non-ASCII characters included, must then arrive
			// decoded as UTF-8.
			assertTrue(line.startsWith("<14>"), line);
			assertTrue(line.contains("Test from alex's mbp!!中文中文~"), line);
		}
	}
}
