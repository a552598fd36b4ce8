/*
 * Interceptor that prints every before and after call with the packet type or JSON logic name and
 * the channel hash code, and never asks to skip the logic.
 */
package com.cytatec.example;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.interceptor.ExecuteLogicInterceptor;

/**
 * 範例探針：印出收到的內容，不攔截 Logic
 */
public class PrintInterceptor implements ExecuteLogicInterceptor {

	@Override
	public void before(int packet_type, NettyClientChannel channel) {
		System.out.println("[Interceptor] before type:" + packet_type + " channel:" + channel.getHashCode());
	}

	@Override
	public void before(String packet_name, NettyClientChannel channel) {
		System.out.println("[Interceptor] before name:" + packet_name + " channel:" + channel.getHashCode());
	}

	@Override
	public void after(NettyClientChannel channel) {
		System.out.println("[Interceptor] after channel:" + channel.getHashCode());
	}

	/**
	 * Returning false lets the handler go on and run the logic after the before calls.
	 */
	@Override
	public boolean getSkipExecuteLogic() {
		return false;
	}
}
