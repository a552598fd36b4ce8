/*
 * Server-side logic that sends every received payload back unchanged on the same channel as a
 * REPLY_TYPE packet, using a fresh object per packet.
 */
package com.cytatec.example;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.server.logic.CommonLogic;

/**
 * 範例 Server Logic：將資料以 REPLY_TYPE 回傳
 */
public class EchoLogic implements CommonLogic {

	public static final int REPLY_TYPE = 2;

	@Override
	public CommonLogic newInstance() {
		return new EchoLogic();
	}

	@Override
	public String getLogicName() {
		return "EchoLogic";
	}

	@Override
	public void executeLogic(byte[] packet_data, NettyClientChannel channel) {
		channel.write(REPLY_TYPE, packet_data);
	}
}
