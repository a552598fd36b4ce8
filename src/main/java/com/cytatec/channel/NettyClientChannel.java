package com.cytatec.channel;

/**
 * 連線通道介面：Handler 交給 Logic、Listener、Interceptor 的連線
 */
public interface NettyClientChannel {

	/** 取得連線 HashCode */
	Integer getHashCode();

	/** 送出封包：4 byte 封包類型 + 資料 */
	void write(int packet_type, byte[] packet_data);

	/** 關閉連線 */
	void close();
}
