/*
 * Runs an embedded broker carrying AuthPlugin against an in-memory Redis mock and opens
 * connections, expecting only a client id whose stored record matches the user name and password
 * to connect, and every attempt to fail once Redis is down.
 */
package com.raltazo.xtpsimplatform.activemq.plugin;

import static org.junit.Assert.assertThrows;

import javax.jms.JMSSecurityException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

import com.github.fppt.jedismock.RedisServer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class AuthPluginTest {

    @Test
    public void checksEveryConnectionAgainstRedis() throws Exception {
        RedisServer redis = RedisServer.newRedisServer().start();
        JedisPool jedisPool = new JedisPool(redis.getHost(), redis.getBindPort());
        try (Jedis jedis = jedisPool.getResource()) {
            // Credentials are stored per client id as a JSON string under the adms:clientId:
            // prefix.
            jedis.set("adms:clientId:c1", "{\"userName\":\"alice\",\"password\":\"secret\"}");
        }
        AuthPlugin plugin = new AuthPlugin();
        plugin.setJedisPool(jedisPool);
        BrokerService broker = new BrokerService();
        // Non-persistent and without JMX, keeping the broker in memory.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setPlugins(new BrokerPlugin[] { plugin });
        broker.start();
        try {
            connect("c1", "alice", "secret");
            assertThrows(JMSSecurityException.class, () -> connect("c1", "alice", "wrong"));
            assertThrows(JMSSecurityException.class, () -> connect("c1", null, null));
            assertThrows(JMSSecurityException.class, () -> connect("c2", "alice", "secret"));
            // Stopping Redis checks that a failed lookup rejects the connection rather than
            // allowing it.
            redis.stop();
            assertThrows(JMSSecurityException.class, () -> connect("c1", "alice", "secret"));
        } finally {
            broker.stop();
        }
    }

    private void connect(String clientId, String userName, String password) throws Exception {
        // create=false makes the vm transport join the broker started above instead of creating a
        // new one.
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://localhost?create=false&async=false");
        factory.setClientID(clientId);
        factory.createConnection(userName, password).start();
    }
}
