/*
 * Marks a handler class with its topic, tags and consumer settings. Runtime retention lets the
 * manager read the annotation by reflection from each handler bean's class. Handlers of one topic
 * share one consumer, so the last annotation read for that topic decides its model and thread
 * counts.
 */
package com.lanlera.mq.consumer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MsgHandlerMetaData {

	/**
	 * 订阅主题，必填
	 * @return
	 */
	String topic();

	/**
	 * 订阅标签，多个用|隔开
	 * @return
	 */
	String tag() default "tag";

	/**
	 * 集群消费，默认
	 * 广播消费
	 * @return
	 */
	MessageModel consumerMessageModel() default MessageModel.CLUSTERING;

	/**
	 * 最小消费线程数
	 * @return
	 */
	int consumerThreadMin() default 1;

	/**
	 * 最大消费线程数
	 * @return
	 */
	int consumerThreadMax() default 10;
}
