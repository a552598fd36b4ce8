/*
 * Implements CommonLogic for tests: it pushes every payload, decoded as UTF-8, into a static queue
 * together with the channel and the logic instance that handled it.
 */
package com.cytatec;

import com.cytatec.channel.NettyClientChannel;
import com.cytatec.server.logic.CommonLogic;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Test logic: records each payload with the channel it was given. */
public class RecordingLogic implements CommonLogic {

	public record Call(String payload, NettyClientChannel channel, CommonLogic logic) {
	}

	/**
	 * Static, so calls from all instances and all tests land in one queue, and a test may poll a
	 * call left by another.
	 */
	public static final BlockingQueue<Call> CALLS = new LinkedBlockingQueue<>();

	public CommonLogic newInstance() {
		return new RecordingLogic();
	}

	public String getLogicName() {
		return "RecordingLogic";
	}

	public void executeLogic(byte[] packet_data, NettyClientChannel channel) {
		CALLS.add(new Call(new String(packet_data, java.nio.charset.StandardCharsets.UTF_8), channel, this));
	}
}
