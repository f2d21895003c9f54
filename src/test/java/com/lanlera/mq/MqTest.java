/*
 * Integration tests that start one shared Spring context over the library package, with a
 * name-server address and five annotated handlers. They send through MqUtil's producer, then look
 * in the shared received list for "handler name:body" records. Delivery is asynchronous, so the
 * consumer tests poll with await. Two tests build contexts of their own: one without an address,
 * to show that no MQ beans appear, and one over a second package, to show that its producer's
 * message reaches this class's handlers.
 */
package com.lanlera.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanlera.mq.consumer.MqConsumerManager;
import com.lanlera.mq.consumer.MsgHandler;
import com.lanlera.mq.consumer.MsgHandlerMetaData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.rocketmq.client.producer.SendStatus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Runs against the stubs/rocketmq broker. All consumer tests share one context, and every body
 * carries this run's time, so messages of earlier runs are never mistaken for this run's.
 */
public class MqTest {

	private static final String NAMESRV_ADDR = "localhost:9876";
	private static final String TOPIC = "MqTestTopic";
	/** A topic with a "*" handler, which makes its consumer take every tag */
	private static final String STAR_TOPIC = "MqTestStarTopic";
	private static final String RUN = String.valueOf(System.currentTimeMillis());

	/** 收到的消息，记为 处理器名:内容 */
	private static final List<String> received = new CopyOnWriteArrayList<>();

	/**
	 * Opened once in start and closed in stop, so its consumers stay subscribed across all tests.
	 */
	private static AnnotationConfigApplicationContext context;

	@BeforeClass
	public static void start() {
		// The handlers carry no @Component and are registered explicitly; scanning com.lanlera.mq
		// does not pick them up.
		context = context("com.lanlera.mq", NAMESRV_ADDR, TagHandler.class, OtherTagHandler.class, RetryHandler.class,
				AllHandler.class, StarTopicTagHandler.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	/** Joins the library as a user does: scan its package with rocketmq.namesrvAddr set, or not when null. */
	private static AnnotationConfigApplicationContext context(String basePackage, String namesrvAddr, Class<?>... handlers) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		if (namesrvAddr != null) {
			// addFirst gives this source top precedence, so a -D system property or an environment
			// variable cannot override the test's address.
			context.getEnvironment().getPropertySources().addFirst(
					new MapPropertySource("test", Collections.singletonMap("rocketmq.namesrvAddr", namesrvAddr)));
		}
		context.scan(basePackage);
		// Spring's register rejects an empty array, and the two tests with their own contexts pass
		// no handlers.
		if (handlers.length > 0) {
			context.register(handlers);
		}
		context.refresh();
		return context;
	}

	/** A new topic reaches the consumer only at its next route refresh, so this polls for up to 90 s. */
	private static void await(String... records) throws InterruptedException {
		List<String> expected = Arrays.asList(records);
		long deadline = System.currentTimeMillis() + 90_000;
		// Stops once every expected record is present or 90 s have passed; extra records never
		// fail it, and the copy-on-write list lets consumer threads add to it while it is read.
		while (!received.containsAll(expected) && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		// Checked again after the loop, so a timeout fails with both lists in the message.
		assertTrue("expected " + expected + " in " + received, received.containsAll(expected));
	}

	@Test
	public void sendSyncMessageReturnsSendOkOrNullForNullData() {
		assertEquals(SendStatus.SEND_OK, MqUtil.getProducer().sendSyncMessage(TOPIC, "c", "a", "sync-" + RUN).getSendStatus());
		// A null body yields a null result rather than a SendResult, so getSendStatus is called
		// only on the first send.
		assertNull(MqUtil.getProducer().sendSyncMessage(TOPIC, "c", "a", null));
	}

	@Test
	public void asyncAndOnewayMessagesReachTheHandler() throws InterruptedException {
		MqUtil.getProducer().sendAsyncMessage(TOPIC, "c", "b", "async-" + RUN);
		MqUtil.getProducer().sendOnewayMessage(TOPIC, "c", "b", "oneway-" + RUN);
		// The async and one-way sends return nothing to check here, so only arrival is asserted.
		await("TagHandler:async-" + RUN, "TagHandler:oneway-" + RUN);
	}

	@Test
	public void messageReachesOnlyTheHandlerOfItsTag() throws InterruptedException {
		MqUtil.getProducer().sendSyncMessage(TOPIC, "c", "c", "tag-" + RUN);
		await("TagHandler:tag-" + RUN);
		// Checked after TagHandler's record arrives; OtherTagHandler subscribes to "a|b", so it
		// must not receive tag c.
		assertFalse(received.contains("OtherTagHandler:tag-" + RUN));
	}

	@Test
	public void handlerOfSeveralTagsReceivesEachTag() throws InterruptedException {
		MqUtil.getProducer().sendSyncMessage(TOPIC, "a", "a", "a-" + RUN);
		MqUtil.getProducer().sendSyncMessage(TOPIC, "b", "b", "b-" + RUN);
		// A single handler whose tag is "a|b" must receive both tags.
		await("OtherTagHandler:a-" + RUN, "OtherTagHandler:b-" + RUN);
	}

	@Test
	public void starHandlerReceivesEveryTagBeforeTheTagHandler() throws InterruptedException {
		// Tag zzz matches no other handler, so only the "*" handler can take it.
		MqUtil.getProducer().sendSyncMessage(STAR_TOPIC, "zzz", "s", "zzz-" + RUN);
		MqUtil.getProducer().sendSyncMessage(STAR_TOPIC, "c", "s", "star-" + RUN);
		await("AllHandler:zzz-" + RUN, "AllHandler:star-" + RUN, "StarTopicTagHandler:star-" + RUN);
		// Records sit in the order they were added, so AllHandler must have recorded star- before
		// StarTopicTagHandler did.
		assertTrue(received.indexOf("AllHandler:star-" + RUN) < received.indexOf("StarTopicTagHandler:star-" + RUN));
	}

	@Test
	public void failedOrThrowingHandlerGetsTheMessageAgain() throws InterruptedException {
		MqUtil.getProducer().sendSyncMessage(TOPIC, "r", "d", "false-" + RUN);
		MqUtil.getProducer().sendSyncMessage(TOPIC, "r", "d", "throw-" + RUN);
		// Each body fails on its first delivery, so an "again" record proves the message was
		// delivered once more.
		await("RetryHandler again:false-" + RUN, "RetryHandler again:throw-" + RUN);
	}

	@Test
	public void noMqBeanWithoutNamesrvAddr() {
		// null leaves the property unset, while " " sets it to a blank value; both must leave the
		// context without MQ beans.
		for (String namesrvAddr : new String[] {null, " "}) {
			try (AnnotationConfigApplicationContext context = context("com.lanlera.mq", namesrvAddr)) {
				for (Class<?> type : new Class<?>[] {MqProducer.class, MqUtil.class, MqConsumerManager.class}) {
					assertEquals(type + " with " + namesrvAddr, 0, context.getBeanNamesForType(type).length);
				}
			}
		}
	}

	@Test
	public void coreProducerSendsAMessageThatArrives() throws InterruptedException {
		// The second context closes right after its send, and the record is then awaited from the
		// shared context's TagHandler.
		try (AnnotationConfigApplicationContext core = context("com.lanlera.core.mq", NAMESRV_ADDR)) {
			com.lanlera.core.mq.MqUtil.getProducer().sendSyncMessage(TOPIC, "c", "f", "core-" + RUN);
		}
		await("TagHandler:core-" + RUN);
	}

	/** 记录收到的消息 */
	public abstract static class Recorder implements MsgHandler {
		@Override
		public boolean handle(String data) {
			// Uses the subclass's simple name, so TagHandler receiving "tag-" plus RUN records
			// "TagHandler:tag-" plus RUN.
			received.add(getClass().getSimpleName() + ":" + data);
			return true;
		}
	}

	@MsgHandlerMetaData(topic = TOPIC, tag = "c")
	public static class TagHandler extends Recorder {
	}

	@MsgHandlerMetaData(topic = TOPIC, tag = "a|b")
	public static class OtherTagHandler extends Recorder {
	}

	@MsgHandlerMetaData(topic = STAR_TOPIC, tag = "*")
	public static class AllHandler extends Recorder {
	}

	@MsgHandlerMetaData(topic = STAR_TOPIC, tag = "c")
	public static class StarTopicTagHandler extends Recorder {
	}

	/** Fails the first delivery of each message: by returning false, or by throwing for a body starting with "throw". */
	@MsgHandlerMetaData(topic = TOPIC, tag = "r")
	public static class RetryHandler implements MsgHandler {
		@Override
		public boolean handle(String data) {
			// The received list is the only state kept between deliveries: a first call finds no
			// plain record and fails, while a redelivery finds it and records "again".
			if (received.contains("RetryHandler:" + data)) {
				received.add("RetryHandler again:" + data);
				return true;
			}
			received.add("RetryHandler:" + data);
			// The plain record is added before the throw, so the redelivery still recognises the
			// body.
			if (data.startsWith("throw")) {
				throw new IllegalStateException(data);
			}
			return false;
		}
	}
}
