package com.cytatec.interceptor;

import com.cytatec.channel.NettyClientChannel;

/**
 * 邏輯攔截器(探針)：Logic 執行前後被呼叫，由宿主程式實作並交給 Plugin
 */
public interface ExecuteLogicInterceptor {

	/** 攔截時機 */
	enum ExecuteLogicInterceptorState {
		/**
		 * BEFORE hooks run in array order and AFTER hooks in reverse. A skip from any before still
		 * lets every after run.
		 */
		BEFORE, AFTER
	}

	/** Logic 執行前(封包類型) */
	void before(int packet_type, NettyClientChannel channel);

	/** Logic 執行前(JSON 邏輯名稱) */
	void before(String packet_name, NettyClientChannel channel);

	/** Logic 執行後 */
	void after(NettyClientChannel channel);

	/** true:不執行 Logic */
	boolean getSkipExecuteLogic();
}
