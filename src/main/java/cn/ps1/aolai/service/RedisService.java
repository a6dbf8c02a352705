package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;

import org.springframework.stereotype.Service;

import redis.clients.jedis.JedisPooled;

/**
 * Redis at redis.host and redis.port, connected on first use.
 */
@Service
public class RedisService {
	private JedisPooled jedis;

	/**
	 * Synchronized so that concurrent first calls build one pool. The port is 6379 when unset or
	 * not an integer.
	 */
	private synchronized JedisPooled jedis() {
		if (jedis == null) {
			jedis = new JedisPooled(ConfUtil.getConf("redis.host"), ConfUtil.getInt("redis.port", 6379));
		}
		return jedis;
	}

	/** Sets key to value for the given seconds. */
	public void set(String key, String value, int seconds) {
		jedis().setex(key, seconds, value);
	}

	public boolean exists(String key) {
		return jedis().exists(key);
	}
}
