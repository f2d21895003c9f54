/*
 * Wraps one RocketMQ producer client as a Spring bean. The container injects the NameServer
 * address and then calls start, which configures retries and starts the client. The three send
 * methods each encode a string payload as UTF-8 into a Message and send it asynchronously,
 * synchronously or one-way. On bean destruction, stop shuts the shared client down, so sends only
 * work between start and stop. Send failures are logged and never rethrown to the caller.
 */
package com.lanlera.core.mq;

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
import org.springframework.stereotype.Component;

@Component
public class MqProducer {

    private static final Logger log = LoggerFactory.getLogger(MqProducer.class);
    private static final String LOG_PREFIX = "生产者";
    //创建MQ生产者
    private final DefaultMQProducer producer = new DefaultMQProducer(MqProducer.class.getSimpleName());

    /**
     * Resolved from configuration before start runs; the placeholder has no default, so a missing
     * property fails bean creation.
     */
    @Value("${rocketmq.namesrvAddr}")
    private String namesrvAddr;

    @PostConstruct
    public void start() {
        try {
            log.info("MQ：启动{} {}", LOG_PREFIX, namesrvAddr);
            //设置NameServer地址,多个地址用分号隔开
            producer.setNamesrvAddr(namesrvAddr);
            // 如果向MQ发送消息失败,重试次数
            producer.setRetryTimesWhenSendFailed(2);
            // 如果向MQ发送异步消息失败,重试次数
            producer.setRetryTimesWhenSendAsyncFailed(0);
            // 发送消息时是否重试其他broker  true:重试 false:不重试
            producer.setRetryAnotherBrokerWhenNotStoreOK(false);
            // 发送消息时创建topic的key
            producer.setCreateTopicKey("TBW102");
            //启动Producer实例
            producer.start();
        } catch (MQClientException e) {
            log.error("MQ：启动{}失败：{}-{}", LOG_PREFIX, e.getResponseCode(), e.getErrorMessage());
            // Rethrown unchecked so the bean fails to initialise instead of staying in the context
            // with an unstarted client.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void sendAsyncMessage(final String topic, final String tags, final String keys, final String data) {
        try {
            // A null data throws here and is caught below, so nothing is sent and only a log line
            // results.
            byte[] messageBody = data.getBytes("UTF-8");
            //topic:发送消息所在主题，String类型;
            //tags:消息标签，String类型;
            //keys:消息标鉴，String类型;
            //body:消息主体，byte[]类型
            Message mqMsg = new Message(topic, tags, keys, messageBody);
            // Returns without waiting for the broker. Errors thrown by the call itself land in the
            // catch block, while failures reported later reach onException on a client thread,
            // where async retries are zero.
            producer.send(mqMsg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    log.debug("MQ: {}发送Async消息成功 {}", LOG_PREFIX, sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    log.error("MQ: {}发送Async消息异常keys{}", LOG_PREFIX, keys, throwable);
                }
            });
        } catch (Exception e) {
            log.error("MQ: {}发送Async消息异常", LOG_PREFIX, e);
        }
    }

    public SendResult sendSyncMessage(final String topic, final String tags, final String keys, final String data) {
        try {
            byte[] messageBody = data.getBytes("UTF-8");
            //topic:发送消息所在主题，String类型;
            //tags:消息标签，String类型;
            //keys:消息标鉴，String类型;
            //body:消息主体，byte[]类型
            Message mqMsg = new Message(topic, tags, keys, messageBody);
            // Blocks until the broker answers; with the retry setting of 2, a failed send is
            // attempted up to three times in all.
            return producer.send(mqMsg);
        } catch (Exception e) {
            log.error("MQ: {}发送Syn消息异常", LOG_PREFIX, e);
        }
        // Reached only when building or sending threw, so callers must treat null as a failed
        // send.
        return null;
    }

    public void sendOnewayMessage(final String topic, final String tags, final String keys, final String data) {
        try {
            byte[] messageBody = data.getBytes("UTF-8");
            //topic:发送消息所在主题，String类型;
            //tags:消息标签，String类型;
            //keys:消息标鉴，String类型;
            //body:消息主体，byte[]类型
            Message mqMsg = new Message(topic, tags, keys, messageBody);
            // No result or callback is returned, so delivery failures after dispatch are never
            // seen here.
            producer.sendOneway(mqMsg);
        } catch (Exception e) {
            log.error("MQ: {}发送Oneway消息异常", LOG_PREFIX, e);
        }
    }

    @PreDestroy
    public void stop() {
        if (producer != null) {
            //关闭mq消息生产者
            producer.shutdown();
            log.info("MQ：关闭{} {}", LOG_PREFIX, namesrvAddr);
        }
    }
}
