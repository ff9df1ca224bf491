/*
 * Holds one shared server-time offset and one shared Context in a single instance. Until
 * setServerTime is called the offset is zero, and getTime returns plain local time.
 */
package app.time;

import android.content.Context;

/** Server Clock
 * 服务器时钟偏差设置类
 * 单例类，保存本地时钟与服务器时钟的偏差，用于获取修正后的服务器时间。
 */
public class ServerClock{
	private static final ServerClock INSTANCE = new ServerClock();

	private Context context = null;

	private long offsetMillis = 0;

	private ServerClock() {

	}

	public static ServerClock getInstance() {
		return INSTANCE;
	}

	/**
	 * 获取当前修正服务器时间后的时间
	 */
	public long getTime() {
		long currentTimeMillis = System.currentTimeMillis();
		return currentTimeMillis + offsetMillis;
	}

	/**
	 * 获取当前修正服务器时间后的时间
	 * @return String
	 */
	public String getTimeText() {
		return "" + getTime();
	}

	/**
	 * 设置服务器时间
	 * @param serverTimeMillis
	 * 单位：毫秒
	 */
	public void setServerTime(long serverTimeMillis) {
		long currentTimeMillis = System.currentTimeMillis();
		// For example, a server time of 1,000,500 read at local time 1,000,000 stores an offset of
		// 500, so a later local time of 1,002,000 reports 1,002,500.
		offsetMillis = serverTimeMillis - currentTimeMillis;
	}

	/**
	 * 初始化Context
	 * 说明：仅首次调用生效，优先保存ApplicationContext。
	 */
	public synchronized void init(Context context) {
		if (this.context != null) {
			return;
		}
		if (context == null) {
			return;
		}
		if (context.getApplicationContext() != null) {
			this.context = context.getApplicationContext();
		} else {
			this.context = context;
		}
	}

	public Context getContext() {
		return this.context;
	}
}
