/*
 * Checks that LogicManage is a singleton that starts worker threads, that the workers drain the
 * queue fed by the static addLogic, and that bundle and map registration keep the first logic of
 * each type.
 */
package com.cytatec;

import static com.cytatec.TestSupport.bundle;
import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.example.EchoLogic;
import com.cytatec.netty.util.LogicManage;
import com.cytatec.server.logic.CommonLogic;

import io.netty.util.internal.chmv8.ConcurrentHashMapV8;

import org.junit.jupiter.api.Test;

class LogicManageTest {

	@Test
	void workersDrainTheQueueAndTheInstanceRegistersLogic() throws Exception {
		LogicManage manage = LogicManage.getInstance();
		assertSame(manage, LogicManage.getInstance());
		// Getting the instance has started at least the worker named LOGIC_WORKTHREAD_0.
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("LOGIC_WORKTHREAD_0")));

		// Twenty logics are queued; once the size reaches zero, the static getLogic finds nothing
		// and returns null.
		for (int i = 0; i < 20; i++)
			LogicManage.addLogic(new RecordingLogic());
		TestSupport.await("the queue to drain", () -> LogicManage.getLogicSize() == 0);
		assertNull(LogicManage.getLogic());

		// A non-numeric key next to a valid one still yields true.
		assertTrue(manage.addLogic("com.cytatec", bundle("40=RecordingLogic\nx=RecordingLogic\n")));
		// Type 40 is already taken, so this bundle returns false, and 40 stays RecordingLogic.
		assertFalse(manage.addLogic("com.cytatec.example", bundle("40=EchoLogic\n")));
		ConcurrentHashMapV8<Integer, CommonLogic> more = new ConcurrentHashMapV8<>();
		more.put(41, new EchoLogic());
		// The map overload has no return value; type 41 is free, so EchoLogic is stored there.
		manage.addLogic(more);
		assertInstanceOf(RecordingLogic.class, LogicManage.getExecuteLogic(40));
		assertInstanceOf(EchoLogic.class, LogicManage.getExecuteLogic(41));
	}
}
