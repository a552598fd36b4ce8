/*
 * Connection lifecycle events that listeners can be registered for through
 * ServerPlugin.addListener.
 */
package com.cytatec.server.event;

/**
 * Handler 觸發的連線事件
 */
public enum EventTypes {
	CHANNEL_ACTIVE,
	CHANNEL_INACTIVE,
	CHANNEL_REGISTERED,
	CHANNEL_UNREGISTERED,
	CHANNEL_READ_COMPLETE,
	CHANNEL_WRITABILITY_CHANGED
}
