/*
 * Client-side logic that prints each payload from the server, decoded as UTF-8 and prefixed with
 * [PrintLogic], and writes nothing back.
 */
package com.cytatec.example;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.server.logic.CommonLogic;

import java.nio.charset.StandardCharsets;

/**
 * 範例 Client Logic：印出 Server 回傳的資料
 */
public class PrintLogic implements CommonLogic {

	@Override
	public CommonLogic newInstance() {
		return new PrintLogic();
	}

	@Override
	public String getLogicName() {
		return "PrintLogic";
	}

	@Override
	public void executeLogic(byte[] packet_data, NettyClientChannel channel) {
		System.out.println("[PrintLogic] " + new String(packet_data, StandardCharsets.UTF_8));
	}
}
