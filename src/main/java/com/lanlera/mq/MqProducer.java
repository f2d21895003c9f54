/*
 * Wraps one RocketMQ producer as a Spring bean that exists only when the name server address is
 * configured. Spring starts the producer after injecting the address and shuts it down when the
 * context closes, so the three send methods work only between those two callbacks. Each send
 * method encodes the string payload as UTF-8 into a message, and they differ only in how they
 * wait: synchronous returns the broker result, asynchronous reports through a callback, and
 * one-way returns nothing. Send failures are logged rather than thrown to the caller.
 */
package com.lanlera.mq;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 生产者
 * </p>
 *
 */
@Conditional(MqCondition.class)
@Component
public class MqProducer {


	private static final Logger log = LoggerFactory.getLogger(MqProducer.class);
	private static final String LOG_PREFIX = "生产者";

	/**
	 * The producer group is the class's simple name, "MqProducer", and this one instance serves
	 * every send method and every calling thread.
	 */
	private final DefaultMQProducer producer = new DefaultMQProducer(MqProducer.class.getSimpleName());

	@Value("${rocketmq.namesrvAddr}")
	private String namesrvAddr;

	@PostConstruct
	public void start() {
		try {
			log.info("MQ：启动{} {}", LOG_PREFIX, namesrvAddr);
			producer.setNamesrvAddr(namesrvAddr);
			// Synchronous sends are retried up to two more times, asynchronous failures are not
			// retried, and a send is not moved to another broker when the store result is not OK.
			producer.setRetryTimesWhenSendFailed(2);
			producer.setRetryTimesWhenSendAsyncFailed(0);
			producer.setRetryAnotherBrokerWhenNotStoreOK(false);
			producer.setCreateTopicKey("TBW102");
			producer.start();
		} catch (MQClientException e) {
			log.error("MQ：启动{}失败：{}-{}", LOG_PREFIX, e.getResponseCode(), e.getErrorMessage());
			// Rethrowing unchecked makes bean creation fail, so the application does not start
			// with a producer that never started.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * 发送异步消息
	 *
	 * @param topic 主题
	 * @param tags  标签
	 * @param keys  业务标识
	 * @param data  数据
	 */
	public void sendAsyncMessage(String topic, String tags, String keys, String data) {
		// topic, tag, keys, data
		log.debug("发送mq消息:{}-{} {}-{}", topic, tags, keys, data);
		try {
			byte[] messageBody = data.getBytes("UTF-8");
			Message mqMsg = new Message(
					topic,
					tags,
					keys,
					messageBody
			);
			// Returns once the message is handed off; the outcome arrives later through one of the
			// two callbacks, so the caller never sees a send failure directly.
			producer.send(mqMsg, new SendCallback() {
				@Override
				public void onSuccess(SendResult sendResult) {
					// 消息发送成功
					log.debug("MQ: {}发送Async消息成功 {}", LOG_PREFIX, sendResult);
				}

				@Override
				public void onException(Throwable e) {
					// 消息发送失败
					log.error("MQ: {}发送Async消息异常keys{}", LOG_PREFIX, keys, e);
				}
			});

		} catch (Exception e) {
			// 消息发送失败
			log.error("MQ: {}发送Async消息异常", LOG_PREFIX, e);
		}

	}

	/**
	 * 发送同步消息
	 *
	 * @param topic 主题
	 * @param tags  标签
	 * @param keys  业务标识
	 * @param data  数据
	 */
	public SendResult sendSyncMessage(String topic, String tags, String keys, String data) {
		// topic, tag, key, data
		log.debug("发送mq消息:{}-{} {}-{}", topic, tags, keys, data);
		try {
			byte[] messageBody = data.getBytes("UTF-8");
			Message mqMsg = new Message(
					topic,
					tags,
					keys,
					messageBody
			);
			return producer.send(mqMsg);
		} catch (Exception e) {
			// 消息发送失败
			log.error("MQ: {}发送Syn消息异常", LOG_PREFIX, e);
		}
		// Reached when encoding or sending throws, including for null data, so callers must check
		// the result for null before using it.
		return null;
	}

	/**
	 * 发送单向消息
	 * @param topic 主题
	 * @param tags  标签
	 * @param keys  业务标识
	 * @param data  数据
	 */
	public void sendOnewayMessage(String topic, String tags, String keys, String data) {
		// topic, tag, key, data
		log.debug("发送mq消息:{}-{} {}-{}", topic, tags, keys, data);
		try {
			byte[] messageBody = data.getBytes("UTF-8");
			Message mqMsg = new Message(
					topic,
					tags,
					keys,
					messageBody
			);
			// A one-way send gives no result or acknowledgement, so a message lost after this call
			// is never logged.
			producer.sendOneway(mqMsg);
		} catch (Exception e) {
			// 消息发送失败
			log.error("MQ: {}发送Oneway消息异常", LOG_PREFIX, e);
		}
	}


	@PreDestroy
	public void stop() {
		producer.shutdown();
		log.info("MQ：关闭{} {}", LOG_PREFIX, namesrvAddr);
	}

}
