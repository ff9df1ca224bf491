// Stand-in for the Alipay IoT BPaaS SDK's transaction executor: runs each added task later on the main looper.
package com.alipay.iot.bpaas.api.asynctask;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class AsyncTaskExecutor {
    private static final AsyncTaskExecutor INSTANCE = new AsyncTaskExecutor();
    private final AtomicLong ids = new AtomicLong();
    /** Open transactions: id -> tag; a test reads it. */
    public final Map<String, String> transactions = new ConcurrentHashMap<>();

    public static AsyncTaskExecutor getInstance() {
        return INSTANCE;
    }

    public String addTransaction(Runnable task, String tag) {
        String id = tag + "-" + ids.incrementAndGet();
        transactions.put(id, tag);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (transactions.containsKey(id)) task.run();
        });
        return id;
    }

    public void removeTransaction(String id) {
        if (id != null) transactions.remove(id);
    }

    /** Drops the open transactions of the tag, all of them for "" or null. */
    public void clearTransactions(String tag) {
        transactions.values().removeIf(t -> tag == null || tag.isEmpty() || tag.equals(t));
    }
}
