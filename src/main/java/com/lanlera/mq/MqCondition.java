/*
 * Registers the beans that use this condition only when the property rocketmq.namesrvAddr is
 * present and not blank, so an absent, empty or whitespace-only address skips them.
 */
package com.lanlera.mq;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class MqCondition implements Condition {
	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		String mqProperty = context.getEnvironment().getProperty("rocketmq.namesrvAddr");
		return StringUtils.isNotBlank(mqProperty);
	}
}
