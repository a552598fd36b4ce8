/*
 * Callback that the plugin calls with the connection's channel when its subscribed event fires.
 */
package com.cytatec.server.event;

import com.cytatec.channel.NettyClientChannel;

/**
 * 事件監聽：連線事件發生時被通知，由宿主程式實作並交給 Plugin
 */
public interface EventListener {

	void notify(NettyClientChannel channel);
}
