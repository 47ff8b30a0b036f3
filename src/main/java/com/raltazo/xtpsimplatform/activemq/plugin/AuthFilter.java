/*
 * Authenticates each new ActiveMQ client connection against credentials stored in Redis before
 * letting it continue down the broker chain. addConnection logs the client id and user name with
 * the password masked, times the check, and forwards the connection only when authCheck returns 1;
 * any other result throws SecurityException. authCheck borrows a Jedis connection from the shared
 * pool, reads a JSON record keyed by client id, and compares the supplied user name and password
 * with it.
 */
package com.raltazo.xtpsimplatform.activemq.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ConnectionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class AuthFilter extends BrokerFilter {
    private Logger		log	= LoggerFactory.getLogger(AuthFilter.class);

    private JedisPool	jedisPool;

    /**
     * Leaves the pool null, so setJedisPool must be called first; otherwise getResource throws,
     * authCheck catches it and returns 0, and every connection is refused.
     */
    public AuthFilter(Broker next) {
        super(next);
    }

    public AuthFilter(Broker next, JedisPool jedisPool) {
        super(next);
        this.jedisPool = jedisPool;
    }

    // 这个方法里连接认证的逻辑
    @Override
    public void addConnection(ConnectionContext context, ConnectionInfo info)
                                                                             throws Exception {
        long startTime = System.currentTimeMillis();
        log.info("----------addConnection");
        log.info("----------clientId=" + info.getClientId());
        log.info("----------username=" + info.getUserName());
        log.info("----------password=" + (info.getPassword() == null ? null : "******"));

        // Result codes: 1 accepted, 0 for missing credentials or a lookup or parse failure, -1 for
        // no stored record, -2 for a mismatch.
        int rs = authCheck(info.getClientId(), info.getUserName(), info.getPassword());
        long endTime = System.currentTimeMillis();
        log.info("----------totalTime=" + (endTime - startTime));
        if (rs == 1) {
            super.addConnection(context, info);
        } else {
            throw new SecurityException("Check Error!");
        }

    }

    private int authCheck(String clientId, String userName, String password) {
        // 校验规则实现

        if (clientId == null || userName == null || password == null) {
            log.error("Invaild clientId or username or password error");
            return 0;
        }

        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            // For client id "c1" this reads key "adms:clientId:c1", whose value must be JSON
            // holding userName and password fields.
            String authJsonStr = jedis.get("adms:clientId:" + clientId);
            if (authJsonStr != null) {
                JSONObject authInfoJSON = JSON.parseObject(authJsonStr);
                String authUserName = authInfoJSON.getString("userName");
                String authPassword = authInfoJSON.getString("password");
                // The null check yields -2 for a record without a password, rather than an
                // exception from getBytes that would yield 0.
                if (userName.equals(authUserName) && authPassword != null
                    && MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8),
                        authPassword.getBytes(StandardCharsets.UTF_8))) {
                    return 1;
                } else {
                    log.error("userName or password check error");
                    return -2;
                }
            } else {
                log.error("clientId=" + clientId + ",authInfo is null");
                return -1;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return 0;
        } finally {
            // jedis is still null when getResource itself threw; otherwise close returns the
            // connection to the pool on every exit path.
            if (jedis != null) {
                jedis.close();
            }
        }
    }

    public JedisPool getJedisPool() {
        return jedisPool;
    }

    public void setJedisPool(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }
}
