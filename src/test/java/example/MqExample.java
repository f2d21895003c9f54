package example;

import com.lanlera.mq.MqProducer;
import com.lanlera.mq.MqUtil;
import com.lanlera.mq.consumer.MsgHandler;
import com.lanlera.mq.consumer.MsgHandlerMetaData;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.stereotype.Component;

/**
 * Example: an application that uses the library. It sends one message each way through MqUtil and
 * prints what its handler receives. Run it against the stubs/rocketmq broker, as the README says.
 */
@Configuration
@ComponentScan("com.lanlera.mq")
public class MqExample {

	private static final String TOPIC = "ExampleTopic";
	/**
	 * One count per handler call; the three sends, one of each kind, release it.
	 */
	private static final CountDownLatch received = new CountDownLatch(3);

	@Component
	@MsgHandlerMetaData(topic = TOPIC, tag = "greeting")
	public static class GreetingHandler implements MsgHandler {
		@Override
		public boolean handle(String data) {
			System.out.println("received: " + data);
			received.countDown();
			return true;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// Usually set in the application's properties; a -Drocketmq.namesrvAddr=... wins over this.
		context.getEnvironment().getPropertySources().addLast(
				new MapPropertySource("example", Collections.singletonMap("rocketmq.namesrvAddr", "localhost:9876")));
		// The @ComponentScan on MqExample brings in the library beans, and GreetingHandler is
		// picked up as a nested @Component of this configuration.
		context.register(MqExample.class);
		context.refresh();
		try {
			MqProducer producer = MqUtil.getProducer();
			System.out.println("sync send: " + producer.sendSyncMessage(TOPIC, "greeting", "1", "hello, sync"));
			producer.sendAsyncMessage(TOPIC, "greeting", "2", "hello, async");
			producer.sendOnewayMessage(TOPIC, "greeting", "3", "hello, one-way");
			// A new topic reaches the consumer at its next route refresh, within about a minute.
			if (!received.await(90, TimeUnit.SECONDS)) {
				System.out.println("not every message arrived within 90 s");
			}
		} finally {
			// Closed in finally so the library's beans shut down even when the wait is interrupted
			// or a send throws.
			context.close();
		}
	}
}
