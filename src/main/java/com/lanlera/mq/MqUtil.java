/*
 * Exposes the injected producer through a static getter so code outside Spring injection can send
 * messages. The static field is set only in init, so getProducer returns null until this bean is
 * initialized or when no MqProducer bean exists.
 */
package com.lanlera.mq;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * MQ工具类
 */
@Conditional(MqCondition.class)
@Component
public class MqUtil {
    private static final Logger log = LoggerFactory.getLogger(MqUtil.class);

    private static MqProducer producer;

    @Autowired(required = false)
    private MqProducer mqProducer;

    @PostConstruct
    public void init() {
        producer = mqProducer;
    }

    public static MqProducer getProducer() {
        return producer;
    }

}
