/*
 * Hands a task to NotificationsQueue and blocks the caller until the Runnable from getNotifier is
 * run. runAndWait and that notifier share lockObject and the needWait flag.
 */
package ru.torteza.cards.v2.module;

import org.apache.log4j.Logger;

public class UIHelper {
		
	public static enum ActionType {
		NEXT,
		EXIT,
		BACK		
	}
		
	protected final UserInterfaceEventListener uiListener;
	protected final Logger log;
	protected final Object lockObject = new Object();
	private volatile boolean needWait;
	
	public UIHelper(UserInterfaceEventListener uiListener, Logger log) {
		this.uiListener = uiListener;
		this.log = log;
	}
	
	protected Runnable getNotifier() {
		return new Runnable() {
			@Override
			public void run() {
				synchronized (lockObject) {
					needWait = false;
					lockObject.notifyAll();
				}	
			}		
		};	
	}
	
	/**
	 * needWait is set before the task is queued and checked again under the lock, so a notifier
	 * that runs before the wait begins leaves it false and the call returns at once. An interrupt
	 * ends the wait, and the thread's interrupt flag is restored.
	 */
	protected void runAndWait(String threadName, String processName,  Runnable task) {
		needWait = true;
		NotificationsQueue.addTask(task, threadName);
		log.debug("Wait for '" + processName + "'");
		try {
			synchronized (lockObject) {
				if(needWait) {
					lockObject.wait();	
				}
			}	
		} catch(InterruptedException ex) {
			log.warn("Interrupted exception:" + ex.getMessage(), ex);
			Thread.currentThread().interrupt();
		}
		log.debug("Wait for '" + processName + "' finished");	
	}
}
