package com.cytatec.server.logic;

import com.cytatec.channel.NettyClientChannel;

/**
 * 業務邏輯：每個封包由 newInstance() 取得新的物件執行，由宿主程式實作並交給 Plugin
 */
public interface CommonLogic {

	/** 建立新的 Logic 物件，回傳 null 代表未實作 */
	CommonLogic newInstance();

	/** Logic 名稱 */
	String getLogicName();

	/** 執行 Logic */
	void executeLogic(byte[] packet_data, NettyClientChannel channel);
}
