package com.lanlera.mq.consumer;

/**
 * Return true to acknowledge; false or throwing asks the broker to redeliver the message later.
 */
public interface MsgHandler {

	/**
	 * 消息处理
	 * @param data 消息
	 * @return
	 */
	boolean handle(String data);
}
