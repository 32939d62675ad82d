/*
 * Moves the handling of a response off the reader thread. The transaction is marked answered at
 * once on the calling thread, so a late timeout cannot also report it, and only the event callback
 * runs on the executor. The default executor is a single daemon thread shared by all connections,
 * which keeps callbacks in arrival order.
 */
package com.taldato.bailingvideo.engine.binstack.binclient.socket;

import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransaction;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponse;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs response callbacks off the socket reader thread, in arrival order: on one worker thread,
 * or on the caller's executor.
 */
public class BinSocketHandlerThreadPool {
	private static final String TAG = "BinSocketHandlerThreadPool";

	private static final ExecutorService _executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "BinSocketHandler");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Gives the transaction its response and runs its event's onResponseReceived on the worker
	 * thread.
	 */
	public static void addTask(BinResponse response, BinTransaction trans) {
		addTask(response, trans, _executor);
	}

	/**
	 * Gives the transaction its response and runs its event's onResponseReceived on the given
	 * executor. A null transaction (unknown key) or one that already ended is dropped; a
	 * transaction without event only takes the response.
	 */
	public static void addTask(BinResponse response, final BinTransaction trans, Executor executor) {
		if (trans == null) {
			FinLog.w(TAG, "response without transaction dropped: " + response);
			return;
		}
		// receive ends the transaction first, so a response arriving after a timeout or a send
		// failure is dropped here and each transaction reports once.
		if (!trans.receive(response)) {
			FinLog.w(TAG, "response for an ended transaction dropped: " + response);
			return;
		}
		if (trans.getEvent() == null) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// An exception from the event is caught and logged, so later callbacks on the
					// same executor still run.
					trans.getEvent().onResponseReceived(trans);
				} catch (Exception e) {
					FinLog.e(TAG, "onResponseReceived failed: " + e);
				}
			}
		});
	}
}
