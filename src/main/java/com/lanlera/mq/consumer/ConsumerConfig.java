/*
 * A plain holder for one consumer's topic, tag, message model and thread minimum and maximum,
 * written through setters and read through getters. It checks nothing, so threadMin may exceed
 * threadMax, and an unset field stays null or zero.
 */
package com.lanlera.mq.consumer;

import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;

/**
 * 消费者配置，由同一topic的消息处理器合并而成
 */
public class ConsumerConfig {

	private String topic;

	private String tag;

	private MessageModel messageModel;

	private int threadMin;

	private int threadMax;

	public String getTopic() {
		return this.topic;
	}

	public String getTag() {
		return this.tag;
	}

	public MessageModel getMessageModel() {
		return this.messageModel;
	}

	public int getThreadMin() {
		return this.threadMin;
	}

	public int getThreadMax() {
		return this.threadMax;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setMessageModel(MessageModel messageModel) {
		this.messageModel = messageModel;
	}

	public void setThreadMin(int threadMin) {
		this.threadMin = threadMin;
	}

	public void setThreadMax(int threadMax) {
		this.threadMax = threadMax;
	}
}
