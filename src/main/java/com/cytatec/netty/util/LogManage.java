/*
 * Static helpers that log a message at error, warn, info or debug level through the logger that
 * LogicManage.getLoggerForClass returns, which LogManageTest shows is the calling class's logger.
 * Each message is prefixed with a bracketed LogicManage.getLoggerLineNumber value and " : ".
 */
package com.cytatec.netty.util;

/**
 * 以呼叫者類別的 SLF4J Logger 輸出日誌
 */
public class LogManage {

	public static void PrintError(String logText) {
		LogicManage.getLoggerForClass().error("[" + LogicManage.getLoggerLineNumber() + "] : " + logText);
	}

	public static void PrintWarring(String logText) {
		LogicManage.getLoggerForClass().warn("[" + LogicManage.getLoggerLineNumber() + "] : " + logText);
	}

	public static void PrintInfo(String logText) {
		LogicManage.getLoggerForClass().info("[" + LogicManage.getLoggerLineNumber() + "] : " + logText);
	}

	public static void PrintDebug(String logText) {
		LogicManage.getLoggerForClass().debug("[" + LogicManage.getLoggerLineNumber() + "] : " + logText);
	}
}
