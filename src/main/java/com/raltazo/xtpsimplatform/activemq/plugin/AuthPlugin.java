/*
 * Wraps the ActiveMQ broker in an AuthFilter backed by a Redis pool; call setJedisPool before the
 * broker installs plugins, else the filter receives null.
 */
package com.raltazo.xtpsimplatform.activemq.plugin;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerPlugin;

import redis.clients.jedis.JedisPool;

public class AuthPlugin implements BrokerPlugin {
    private JedisPool	jedisPool;

    @Override
    public Broker installPlugin(Broker broker) throws Exception {
        return new AuthFilter(broker, jedisPool);
    }

    public void setJedisPool(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }
}
