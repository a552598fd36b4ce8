/*
 * Keeps process-wide registries, all in static fields shared by every caller. They map numeric
 * action IDs and JSON names to CommonLogic objects built by reflection from ResourceBundle
 * entries, and also hold event listener arrays and execute-logic interceptors. The lazily created
 * singleton's constructor starts one worker thread per available processor. Those workers poll a
 * shared blocking queue that addLogic(CommonLogic) feeds, pacing themselves with short sleeps.
 * Each registry map is created by its first add call, so lookups that skip a null check depend on
 * that call having run first.
 */
package com.cytatec.netty.util;

import com.cytatec.interceptor.ExecuteLogicInterceptor;
import com.cytatec.server.event.EventListener;
import com.cytatec.server.event.EventTypes;
import com.cytatec.server.logic.CommonLogic;

import io.netty.util.internal.chmv8.ConcurrentHashMapV8;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogicManage {
	private static LogicManage instance = null;

	/** Singleton ... */
	public synchronized static LogicManage getInstance() {
		// Method-level synchronization makes the check and the creation one step, so concurrent
		// first calls build only one instance and start only one set of workers.
		if (instance == null) {
			instance = new LogicManage();
		}

		return instance;
	}

	private LogicManage() {
		InitialThreads();
	}

	public static String getManageName() {
		return "LogicManage";
	}

	// Log
	private static final Logger LOG = LoggerFactory
			.getLogger(LogicManage.class);

	// 所有的邏輯加入一個索引清單
	private static ConcurrentHashMapV8<Integer, CommonLogic> logic_list = null;

	// 所有的 JSON 邏輯加入一個索引清單
	private static ConcurrentHashMapV8<String, CommonLogic> json_logic_list = null;

	// 所有的事件監聽加入一個索引清單
	private static ConcurrentHashMapV8<EventTypes, EventListener[]> listener_list = null;

	// 所有的邏輯攔截器加入一個索引清單
	private static CopyOnWriteArrayList<ExecuteLogicInterceptor> interceptor_list = null;

	/** 加入一組新邏輯 */
	public static void addLogic(int logic_type, CommonLogic logic_obj) {
		if (logic_list == null) {
			logic_list = new ConcurrentHashMapV8<Integer, CommonLogic>();
		}

		// A duplicate ID keeps the object registered first and logs an error; the new object is
		// dropped.
		if (logic_list.containsKey(logic_type) == true) {
			// Action ID 重複了
			PrintError("[Error] Append Logic Type:"
					+ logic_type
					+ " ,Action ID 重覆  請查明 logic_type_def.properties / server_logic_type_def.properties....Failure!!!");
			return;
		} else {
			logic_list.put(logic_type, logic_obj);
		}
	}

	/** 加入一組新邏輯 */
	public void addLogic(ConcurrentHashMapV8<Integer, CommonLogic> logics) {
		// Unlike the single-entry form, this overwrites existing IDs without an error. When no
		// registry exists yet, the caller's map object itself becomes the registry, so later
		// registrations also change that map.
		if (logic_list != null) {
			for (int logic_type : logics.keySet()) {
				logic_list.put(logic_type, logics.get(logic_type));
			}
		} else {
			logic_list = logics;
		}
	}

	/** 取得邏輯物件 */
	public static CommonLogic getExecuteLogic(Integer logic_type) {
		// Throws NullPointerException until some addLogic has created logic_list.
		return logic_list.get(logic_type);
	}

	/**
	 * 加入一組新邏輯列表
	 */
	public boolean addLogic(String classpath, ResourceBundle bundle) {
		// Returns true only if at least one entry was newly registered. A null bundle or an empty
		// classpath returns false, but a null classpath with a non-null bundle throws at isEmpty.
		int iCount = 0;
		if (bundle != null && classpath.isEmpty() == false) {
			if (logic_list == null)
				logic_list = new ConcurrentHashMapV8<Integer, CommonLogic>();
			CommonLogic element = null;
			String logicClassName = "";
			int iActionID = 0;
			// Each key must parse as an int, and each value is a simple class name joined to
			// classpath. For example, key "1001" with value "LoginLogic" and classpath "a.b"
			// builds a.b.LoginLogic through its no-arg constructor and stores it under 1001.
			for (String s : bundle.keySet()) {
				try {
					// 取得邏輯代碼
					iActionID = Integer.parseInt(s);
					// 取得 class 名稱
					logicClassName = bundle.getString(s);
					// Entries with an empty class name are skipped silently and are not counted.
					if (logicClassName.isEmpty() == false) {
						element = (CommonLogic) Class.forName(
								classpath + "." + logicClassName).newInstance();

						if (element != null) {
							if (logic_list.containsKey(iActionID) == true) {
								PrintError("[Error] Append Logic Type:"
										+ iActionID + ",Class:" + classpath
										+ "." + logicClassName
										+ " ,Action ID 重覆  請查明 logic_type_def.properties / server_logic_type_def.properties....Failure!!!");
							} else {
								logic_list.put(iActionID, element);
								PrintInfo("[Private].[Success]Append Logic Type:"
										+ iActionID
										+ " Class:"
										+ logicClassName
										+ " ....Success!!!");
								iCount++;
							}
						} else {
							PrintError("[Error] Append Logic Type:" + iActionID
									+ ",Class:" + classpath + "."
									+ logicClassName
									+ " ,CommonLogic is NULL ,麻煩查明 Logic newInstance() 未被實作....Failure!!!");
						}
					}
				} catch (Exception e) {
					// Any failure, including a non-numeric key, is logged and the loop continues.
					// iActionID changes only after a successful parse, so a bad key's message
					// shows the previous key's ID, or 0 for the first.
					e.printStackTrace();
					PrintError("logictype Error:Can not find Logic or logic have error!! Type = "
							+ iActionID);
				}
			}
			if (iCount >= 1) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 檢查邏輯是否存在
	 */
	public static Boolean logicContains(Integer logic_type) {
		return logic_list != null && logic_list.containsKey(logic_type);
	}

	/** 取得json邏輯物件 */
	public static CommonLogic getJsonExecuteLogic(String logic_name) {
		// Needs addJSONLogic to have created json_logic_list; before that this throws
		// NullPointerException.
		return json_logic_list.get(logic_name);
	}

	/**
	 * 加入一組新的JSON邏輯列表
	 */
	public static boolean addJSONLogic(String classpath, ResourceBundle bundle) {
		int iCount = 0;
		if (bundle != null && classpath.isEmpty() == false) {
			if (json_logic_list == null) {
				json_logic_list = new ConcurrentHashMapV8<String, CommonLogic>();
			}
			CommonLogic element = null;
			String logicClassName = "";
			String logicName = ""; // JSON 邏輯名稱
			// Keys are used verbatim as names, with the same counting and first-wins duplicate
			// rule as the numeric loader.
			for (String s : bundle.keySet()) {
				try {
					logicName = s;
					logicClassName = bundle.getString(s);
					if (logicClassName.isEmpty() == false) {
						element = (CommonLogic) Class.forName(
								classpath + "." + logicClassName).newInstance();
						if (element != null) {
							if (json_logic_list.containsKey(logicName) == true) {
								PrintError("[Error] Append JSON Logic Name:"
										+ logicName + ",Class:" + classpath
										+ "." + logicClassName
										+ " ,Action Name 重覆  請查明 logic_type_def.properties / server_logic_type_def.properties....Failure!!!");
							} else {
								json_logic_list.put(logicName, element);
								PrintInfo("[Private].[Success]Append JSON Logic Name:"
										+ logicName
										+ " Class:"
										+ logicClassName
										+ " ....Success!!!");
								iCount++;
							}
						} else {
							PrintError("[Error] Append Logic Name:"
									+ logicName + ",Class:" + classpath + "."
									+ logicClassName
									+ " ,CommonLogic is NULL ,麻煩查明 Logic newInstance() 未被實作....Failure!!!");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					PrintError("logictype Error:Can not find Logic or logic have error!! Type = "
							+ logicName);
				}
			}
			if (iCount >= 1) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 檢查JSON邏輯是否存在
	 */
	public static Boolean jsonLogicContains(String logic_name) {
		// Has the same precondition as getJsonExecuteLogic, unlike logicContains, which checks for
		// a missing map.
		return json_logic_list.containsKey(logic_name);
	}

	/** 加入一組新的事件監聽 */
	public void addListener(EventTypes event_type,
			EventListener[] event_listener_array) {
		if (listener_list == null) {
			listener_list = new ConcurrentHashMapV8<EventTypes, EventListener[]>();
		}

		// Replaces any earlier array registered for the same event type.
		listener_list.put(event_type, event_listener_array);
	}

	/** 加入一組邏輯攔截器 */
	public void addExecuteLogicInterceptor(
			ExecuteLogicInterceptor[] execute_logic_interceptor) {

		if (interceptor_list == null) {
			interceptor_list = new CopyOnWriteArrayList<ExecuteLogicInterceptor>();
		}

		List<ExecuteLogicInterceptor> execute_logic_interceptor_list = Arrays
				.asList(execute_logic_interceptor);
		// Appends, so repeated calls accumulate entries and keep duplicates; the copy-on-write
		// list lets readers iterate while this adds.
		interceptor_list.addAll(execute_logic_interceptor_list);
	}

	/**
	 * The queue is unbounded, so put never waits for space.
	 */
	private static BlockingQueue<CommonLogic> logicQueue = new LinkedBlockingQueue<CommonLogic>();

	public static synchronized void addLogic(CommonLogic logic) {

		if (logic != null) {
			synchronized (logicQueue) {
				try {
					logicQueue.put(logic);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static CommonLogic getLogic() {
		synchronized (logicQueue) {
			// Holding the queue lock across the emptiness check and take means no other consumer
			// can drain the queue in between, so take finds an element instead of blocking. An
			// empty queue returns null at once.
			if (!logicQueue.isEmpty() == true) {
				try {
					return logicQueue.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}

			} else {
				return null;
			}
		}
	}

	/**
	 * Locks the class rather than logicQueue, so the count can change as soon as it is returned.
	 */
	public static synchronized int getLogicSize() {
		return logicQueue.size();
	}

	/**
	 * Read once at class load; it fixes the worker count.
	 */
	private static int processors = Runtime.getRuntime().availableProcessors();

	private static List<Thread> listThread = new CopyOnWriteArrayList<Thread>();

	/**
	 * Appends new threads on every call. Keep it to a single call, as the singleton constructor
	 * does, because ThreadStart starts every listed thread and Thread.start on an already started
	 * thread throws IllegalThreadStateException.
	 */
	public static boolean InitialThreads() {
		for (int i=0;i<processors;i++) {
			listThread.add(new LogicWorkThreads(i, "LOGIC_WORKTHREAD_" + i));
		}
		return ThreadStart();
	}

	// 啟動邏輯工作執行緒
	public static boolean ThreadStart() {
		// Starts threads 32 ms apart; an interrupt stops starting the rest, yet the method still
		// returns true.
		try {
			for (Thread thread : listThread) {
				thread.start();
				Thread.sleep(32);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}

	// 停止邏輯工作執行緒
	public static boolean ThreadStop() {
		// Stops listed threads in order, 32 ms apart; an interrupted worker calls this for all
		// workers.
		try {
			for (Thread thread : listThread) {
				thread.stop();
				Thread.sleep(32);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}

	public static class LogicWorkThreads extends Thread {
		private int index = 0;

		public LogicWorkThreads(int idx, String name) {
			index = idx;
			this.setName(name);
		}

		public int getIndex() {
			return this.index;
		}

		public void run() {
			try {
				int nCount = 0;
				// nCount counts consecutive items taken. For example, with 20 queued items the
				// thread sleeps 1 ms after the 8th and 16th, then sleeps 32 ms once the queue is
				// found empty, which also resets the count.
				while (true) {
					CommonLogic LogicExecute = LogicManage.getLogic();
					if (LogicExecute != null) {
						LogicExecute = null;
						nCount++;
						if (nCount >= 8) {
							Thread.sleep(1);
							nCount = 0;
						}
					} else {
						nCount = 0;
						Thread.sleep(32);
					}

				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				LogicManage.ThreadStop();
			}
		}

	}

	public static void PrintError(String logText) {
		final Logger log = getLoggerForClass();
		log.error("[" + getLoggerLineNumber() + "] : " + logText);
	}

	public static void PrintWarring(String logText) {

	}

	public static void PrintInfo(String logText) {

	}

	public static void PrintDebug(String logText) {
	}

	public static Logger getLoggerForClass() {
		StackTraceElement[] stackTraceElements = Thread.currentThread()
				.getStackTrace();
		// The element in the stack trace that represents the caller of the
		// PrintXXX method
		int logicHierarchyInStack = 3;
		// Index 0 is getStackTrace, 1 is this method and 2 is PrintError, so 3 is PrintError's
		// caller. This holds only when called directly from PrintError; for example, a PrintError
		// call inside addLogic picks the LogicManage logger.
		Logger logger = LoggerFactory
				.getLogger(stackTraceElements[logicHierarchyInStack]
						.getClassName());

		return logger;
	}

	public static int getLoggerLineNumber() {
		StackTraceElement[] stackTraceElements = Thread.currentThread()
				.getStackTrace();
		// The element in the stack trace that represents the caller of the
		// PrintXXX method
		int logicHierarchyInStack = 3;
		// Uses the same depth as getLoggerForClass, giving the line of the PrintError call in its
		// caller; a negative value means that frame has no line information.
		return stackTraceElements[logicHierarchyInStack].getLineNumber();
	}
}
