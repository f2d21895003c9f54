/*
 * Finds message handler beans at startup and creates one RocketMQ push consumer per topic, which
 * passes incoming messages to those handlers. After Spring supplies the application context,
 * afterPropertiesSet reads each handler's annotation and fills the topic-to-tag-to-handler cache.
 * It then merges the annotations of each topic into one consumer setting and starts the consumers.
 * Their listeners read the shared cache on consumer threads, so the cache must be complete before
 * any consumer starts. Started consumers are kept by topic and shut down when the context closes.
 */
package com.lanlera.mq.consumer;

import cn.hutool.core.lang.Assert;

import com.alibaba.fastjson.JSON;
import com.lanlera.mq.MqCondition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Conditional(MqCondition.class)
@Configuration
public class MqConsumerManager implements InitializingBean, ApplicationContextAware {

	private static final Logger log = LoggerFactory.getLogger(MqConsumerManager.class);

	private Map<String, String> topics;

	@Value("${rocketmq.namesrvAddr}")
	private String namesrvAddr;

	/**
	 * Keyed by topic, this map holds only consumers that started without error, and those are the
	 * ones stop shuts down.
	 */
	private Map<String, DefaultMQPushConsumer> consumerMap = new HashMap<>();

	private ApplicationContext applicationContext;

	/**
	 * topic/tag 消息处理器缓存
	 */
	private Map<String, Map<String, MsgHandler>> msgHandlerCache = new HashMap<>();

	private void createMqConsumer(List<MsgHandlerMetaData> msgHandlerMetaData) {
		// An empty address leaves consumerMap empty, so nothing is subscribed and stop has nothing
		// to shut down.
		if(StringUtils.isEmpty(namesrvAddr)) {
			log.info("mq地址未配置，不创建消费者");
			return;
		}
		Map<String, ConsumerConfig> consumerConfigMap = mergeTopic(msgHandlerMetaData);

		for (Map.Entry<String, ConsumerConfig> entry : consumerConfigMap.entrySet()) {
			ConsumerConfig consumerConfig = entry.getValue();
			log.info("创建MQ消费者：{}", JSON.toJSON(consumerConfig));
			String topic = consumerConfig.getTopic();
			String tag = consumerConfig.getTag();
			// All handlers of one topic share a single group; for example, topic "order" gives
			// group "TM_order_GROUP".
			String groupName = String.format("TM_%s_GROUP", topic);
			try {
				DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(groupName);
				consumer.setNamesrvAddr(namesrvAddr);
				// The merged tag expression, such as "a||b" or "*", lets this single consumer
				// receive every tag that any handler of the topic asked for.
				consumer.subscribe(topic, tag);
				consumer.setMessageModel(consumerConfig.getMessageModel());
				consumer.setConsumeThreadMin(consumerConfig.getThreadMin());
				consumer.setConsumeThreadMax(consumerConfig.getThreadMax());
				consumer.registerMessageListener((MessageListenerConcurrently) (msgList, context) -> {
					// An empty batch counts as consumed.
					if (CollectionUtils.isEmpty(msgList)) {
						return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
					}
					int index = 0;
					try {
						for (; index < msgList.size(); index++) {
							MessageExt msg = msgList.get(index);
							log.debug("MQ消息：{}", JSON.toJSON(msg));
							String msgTopic = msg.getTopic();
							String msgTag = msg.getTags();
							String content = new String(msg.getBody(), StandardCharsets.UTF_8);
							// The lookup uses the message's own topic, and it reads the cache
							// without locking; the cache is written only during startup, before
							// any consumer starts.
							Map<String, MsgHandler> msgHandlerMap = msgHandlerCache.get(msgTopic);
							if (CollectionUtils.isEmpty(msgHandlerMap)) {
								log.warn("主题[{}]不存在消息处理器", msgTopic);
							} else {
								// 是否监听全部消息
								MsgHandler msgHandler = msgHandlerMap.get("*");
								// A "*" handler sees every message of the topic first, and if it
								// returns false the whole batch is retried and the tag handler is
								// not called.
								if (msgHandler != null) {
									log.warn("[{}-{}]存在“*”消息处理器", msgTopic, msgTag);
									boolean success = msgHandler.handle(content);
									if (!success) {
										return ConsumeConcurrentlyStatus.RECONSUME_LATER;
									}
								}

								// After a "*" handler succeeds, the tag-specific handler also
								// runs, so one message can reach two handlers; with no tag handler
								// only a warning is logged and the message still counts as
								// consumed.
								msgHandler = msgHandlerMap.get(msgTag);
								if (msgHandler != null) {
									boolean success = msgHandler.handle(content);
									if (!success) {
										return ConsumeConcurrentlyStatus.RECONSUME_LATER;
									}
								} else {
									log.warn("未找到消息处理器[{}-{}]", msgTopic, msgTag);
								}
							}
						}

					} catch (Throwable e) {
						// 返回重试
						log.error("消费数据异常", e);
						// Any exception or error from a handler retries the whole batch, the same
						// as a false return.
						return ConsumeConcurrentlyStatus.RECONSUME_LATER;
					} finally {
						// 前序消费成功，认为前序消息已成功消费
						if (index < msgList.size()) {
							context.setAckIndex(index + 1);
						}
					}

					return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
				});
				// The consumer starts only after its listener is registered; a failure here or
				// earlier skips just this topic, and the loop goes on to create the other topics'
				// consumers.
				consumer.start();
				consumerMap.put(topic, consumer);
			} catch (MQClientException e) {
				log.error("consumer 创建异常", e);
			}
		}
	}


	/**
	 * 合并Topic
	 * @param msgHandlerMetaData
	 * @return
	 */
	private Map<String, ConsumerConfig> mergeTopic(List<MsgHandlerMetaData> msgHandlerMetaData) {
		// Handlers sharing a topic merge into one config: each "|"-separated tag becomes a tag of
		// its own, joined with "||", e.g. "a|b" and "c" give "a||b||c", and a topic with a "*"
		// handler subscribes to "*". Message model and thread counts come from the last handler in
		// iteration order.
		Map<String, ConsumerConfig> consumerConfigMap = new HashMap<>(10);
		// The list is in the order loadMsgHandler built it, which follows the map returned by
		// getBeansOfType.
		for (MsgHandlerMetaData item : msgHandlerMetaData) {
			String topic = item.topic();
			ConsumerConfig consumerConfig = consumerConfigMap.get(topic);
			if(consumerConfig == null) {
				consumerConfig = new ConsumerConfig();
			}
			String metaDataTag = item.tag();
			// A handler with an empty tag still sets the topic, model and thread counts, but it
			// adds nothing to the tag expression.
			if(!StringUtils.isEmpty(metaDataTag)) {
				StringBuilder tagStringBuilder = new StringBuilder(consumerConfig.getTag() == null ? "" : consumerConfig.getTag());
				if( tagStringBuilder.length() > 0) {
					tagStringBuilder.append("||");
				}
				tagStringBuilder.append(metaDataTag.replace("|", "||"));
				String tag = tagStringBuilder.toString();
				consumerConfig.setTag(Arrays.asList(tag.split("\\|")).contains("*") ? "*" : tag);
			}
			consumerConfig.setMessageModel(item.consumerMessageModel());
			consumerConfig.setThreadMax(item.consumerThreadMax());
			consumerConfig.setThreadMin(item.consumerThreadMin());
			consumerConfig.setTopic(item.topic());
			consumerConfigMap.put(topic, consumerConfig);
		}
		return consumerConfigMap;
	}

	@Override
	public void afterPropertiesSet() {
		// Handlers are cached before consumers are created; reversing the two calls would start
		// consumers against an empty cache.
		List<MsgHandlerMetaData> msgHandlerMetaData = loadMsgHandler();
		if (!CollectionUtils.isEmpty(msgHandlerMetaData)) {
			createMqConsumer(msgHandlerMetaData);
		}
	}

	/**
	 * 通过 {@link org.springframework.context.annotation.ComponentScan} ,{@link org.springframework.context.annotation.Configuration} 都有效
	 *
	 * @return 消息处理器列表
	 */
	private List<MsgHandlerMetaData> loadMsgHandler() {
		List<MsgHandlerMetaData> msgHandlerMetaDataList = new ArrayList<>();
		// This relies on Spring calling setApplicationContext before afterPropertiesSet, and the
		// assertion throws if the context is still null.
		Assert.notNull(applicationContext, "applicationContext 为空，消息处理器初始化失败");
		Map<String, MsgHandler> handlerMap = applicationContext.getBeansOfType(MsgHandler.class);
		if (handlerMap.isEmpty()) {
			log.warn("未发现消息处理器");
			return msgHandlerMetaDataList;
		}

		for (Map.Entry<String, MsgHandler> entry : handlerMap.entrySet()) {
			MsgHandler msgHandler = entry.getValue();
			// Beans whose class lacks the annotation are skipped and get neither cache entries nor
			// consumers.
			MsgHandlerMetaData annotation = msgHandler.getClass().getAnnotation(MsgHandlerMetaData.class);
			if (annotation == null) {
				continue;
			}
			// The annotation is kept for consumer creation even when its topic or tag is empty and
			// the check below leaves it out of the cache.
			msgHandlerMetaDataList.add(annotation);
			String topic = annotation.topic();
			String tag = annotation.tag();
			if (StringUtils.isEmpty(topic) || StringUtils.isEmpty(tag)) {
				log.warn("消息处理器Topic、tag都不能为空[{}-{}]", topic, tag);
				continue;
			}
			Map<String, MsgHandler> msgHandlerMap = msgHandlerCache.get(topic);
			if (msgHandlerMap == null) {
				msgHandlerMap = new HashMap<>(20);
			}
			// tag可能会多个
			String[] tagList = tag.split("\\|");
			for (String item : tagList) {
				msgHandlerMap.put(item, msgHandler);
			}
			msgHandlerCache.put(topic, msgHandlerMap);
		}

		return msgHandlerMetaDataList;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	@PreDestroy
	public void stop() {
		if (!CollectionUtils.isEmpty(consumerMap)) {
			for (Map.Entry<String, DefaultMQPushConsumer> entry : consumerMap.entrySet()) {
				DefaultMQPushConsumer consumer = entry.getValue();
				consumer.shutdown();
				log.info("关闭MQ消费者：{}{", consumer.getInstanceName());
			}
		}
	}

	public Map<String, String> getTopics() {
		return this.topics;
	}

	public String getNamesrvAddr() {
		return this.namesrvAddr;
	}

	public Map<String, DefaultMQPushConsumer> getConsumerMap() {
		return this.consumerMap;
	}

	public ApplicationContext getApplicationContext() {
		return this.applicationContext;
	}

	public Map<String, Map<String, MsgHandler>> getMsgHandlerCache() {
		return this.msgHandlerCache;
	}

	public void setTopics(Map<String, String> topics) {
		this.topics = topics;
	}

	public void setNamesrvAddr(String namesrvAddr) {
		this.namesrvAddr = namesrvAddr;
	}

	public void setConsumerMap(Map<String, DefaultMQPushConsumer> consumerMap) {
		this.consumerMap = consumerMap;
	}

	public void setMsgHandlerCache(Map<String, Map<String, MsgHandler>> msgHandlerCache) {
		this.msgHandlerCache = msgHandlerCache;
	}
}
