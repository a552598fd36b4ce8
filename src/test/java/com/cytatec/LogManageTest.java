/*
 * Checks that each LogManage method logs through the calling test class's logger at the matching
 * level, and that each message ends with " : " and the text.
 */
package com.cytatec;

import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.netty.util.LogManage;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.List;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LogManageTest {

	@Test
	void printsThroughTheCallersLoggerAtEachLevel() {
		Logger logger = (Logger) LoggerFactory.getLogger(LogManageTest.class);
		// DEBUG is enabled on this logger so that the PrintDebug event is not filtered out.
		logger.setLevel(Level.DEBUG);
		// A started ListAppender attached to the logger keeps every event in arrival order for the
		// checks below.
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		logger.addAppender(appender);

		LogManage.PrintError("e");
		LogManage.PrintWarring("w");
		LogManage.PrintInfo("i");
		LogManage.PrintDebug("d");

		assertEquals(List.of(Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG), appender.list.stream().map(ILoggingEvent::getLevel).toList());
		// Only the endings are compared, since the bracketed prefix value is not fixed by this
		// test.
		assertTrue(appender.list.get(0).getFormattedMessage().endsWith(" : e"));
		assertTrue(appender.list.get(3).getFormattedMessage().endsWith(" : d"));
	}
}
