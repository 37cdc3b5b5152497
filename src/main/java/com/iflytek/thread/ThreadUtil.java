/*
 * Sends Runnables to one of two ExecutorPool executors. getExecutor picks the short-task executor
 * when shortTime is true and the default one otherwise, and both execute methods go through
 * dispatch to it.
 */
package com.iflytek.thread;

import android.os.HandlerThread;

import com.iflytek.thread.pool.ExecutorPool;

import java.util.concurrent.Executor;

/**
 * 线程工具类
 */
public class ThreadUtil 
{
	public static HandlerThread createHandlerThread(int priority, String name, int ms) 
	{
		return ExecutorPool.createHandlerThread(priority, name, ms);
	}

	/**
	 * Always uses the default executor.
	 */
	public static void execute3(Runnable run) 
	{
		dispatch(run, false);
	}

	public static void execute2(Runnable run, boolean shortTime) 
	{
		dispatch(run, shortTime);
	}

	private static void dispatch(Runnable run, boolean shortTime) 
	{
		getExecutor(shortTime).execute(run);
	}

	/**
	 * @param shortTime 短时间任务
	 */
	public static Executor getExecutor(boolean shortTime)
	{
		if (shortTime)
		{
			return ExecutorPool.getShortTaskExecutor();
		}
		return ExecutorPool.getDefaultExecutor();
	}
}
