/*
 * WebSocket JSON logic that decodes the payload as UTF-8 text and sends that text back with
 * writeJSON.
 */
package com.cytatec.example;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.netty.server.channel.impl.NettyServerChannel;
import com.cytatec.server.logic.CommonLogic;

import java.nio.charset.StandardCharsets;

/**
 * 範例 WebSocket JSON Logic：將收到的 JSON 以 writeJSON 回傳
 */
public class JsonEchoLogic implements CommonLogic {

	@Override
	public CommonLogic newInstance() {
		return new JsonEchoLogic();
	}

	@Override
	public String getLogicName() {
		return "JsonEchoLogic";
	}

	/**
	 * Precondition: the channel handed in must be a NettyServerChannel, or the cast throws
	 * ClassCastException.
	 */
	@Override
	public void executeLogic(byte[] packet_data, NettyClientChannel channel) {
		((NettyServerChannel) channel).writeJSON(new String(packet_data, StandardCharsets.UTF_8));
	}
}
