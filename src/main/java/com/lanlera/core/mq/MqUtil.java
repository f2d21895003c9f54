/*
 * Makes the Spring-managed MqProducer reachable from static code. After injection, init copies the
 * optionally autowired instance into a static field, and getProducer returns that field.
 */
package com.lanlera.core.mq;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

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

    /**
     * Returns null before init has run, or when no MqProducer bean exists.
     */
    public static MqProducer getProducer() {
        return producer;
    }
}
