/*
 * Holds one cached thread pool for the whole process and returns it to any caller.
 */
package com.velvefen.shopmanager.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    public static ExecutorService getThreadPoolProxy() {
        return threadPool;
    }
}
