/*
 * Runs queued Runnables on a fixed set of worker threads that share one deque and one semaphore.
 * Each addNewTask call releases one permit, and a worker takes a permit before popping the head.
 * Task items run doInBackground on a worker, then post onPostExecute or onCancelled to the main
 * looper. Tasks may be added before start(), which launches the threads. quit() interrupts the
 * threads and empties the thread list, so the instance cannot be restarted.
 */
package com.dalrator.trafikterkep.util;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;

public class AsyncTaskQueue {

	/**
	 * cancel() only sets a flag: doInBackground still runs to the end, and the flag then decides
	 * which UI-thread callback fires.
	 */
	public static abstract class Task implements Runnable, Cancellable {

		private boolean cancelled = false;
		private Handler uiThreadHandler;

		public abstract void doInBackground();

		public abstract void onPostExecute();

		public abstract void onCancelled();

		@Override
		public void cancel() {
			cancelled = true;
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}

		protected void setUiHandler(Handler handler) {
			uiThreadHandler = handler;
		}

		@Override
		public void run() {
			try {
				doInBackground();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Posts even when doInBackground threw, so a UI callback still follows a failed
			// background step. uiThreadHandler must already be set by one of the queue's
			// Task-aware methods.
			uiThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (cancelled) {
							onCancelled();
						} else {
							onPostExecute();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}
	}

	private LinkedList<Runnable> queue;
	private LinkedList<WorkerThread> threads;
	private Semaphore semaphore;
	private Handler uiThreadHandler;
	private boolean started = false;

	public AsyncTaskQueue() {
		// Uses one fewer worker than there are cores, with at least one: 4 cores give 3 workers,
		// and 1 core gives 1.
		this(Runtime.getRuntime().availableProcessors() - 1 >= 1 ? Runtime.getRuntime().availableProcessors() - 1 : 1);
	}

	public AsyncTaskQueue(int workers) {
		this(workers, Thread.NORM_PRIORITY);
	}

	public AsyncTaskQueue(int workers, int workerPriority) {
		constructor(workers, workerPriority);
	}

	@Override
	protected void finalize() throws Throwable {
		this.quit();
		super.finalize();
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Calling start() twice throws IllegalThreadStateException, because a Thread can be started
	 * only once.
	 */
	public void start() {
		started = true;
		for (Thread t : threads)
			t.start();
	}

	private void constructor(int workers, int workerPriority) {
		uiThreadHandler = new Handler(Looper.getMainLooper());
		semaphore = new Semaphore(0);
		queue = new LinkedList<Runnable>();
		threads = new LinkedList<AsyncTaskQueue.WorkerThread>();
		for (int i = 0; i < workers; i++) {
			WorkerThread w = new WorkerThread();
			w.setPriority(workerPriority);
			w.setName("WORKER_THREAD_" + i);
			threads.add(w);
		}
	}

	public void quit() {
		for (Thread t : threads) {
			// A worker running a task finishes it, then exits at the next isInterrupted check. A
			// worker blocked in acquire exits at once.
			t.interrupt();
		}
		threads.clear();
		started = false;
	}

	public void addNewTask(Task runnable) {
		runnable.setUiHandler(uiThreadHandler);
		synchronized (queue) {
			queue.addLast(runnable);
		}
		// The permit is released after the item is in the queue, so a woken worker finds it there.
		semaphore.release();
	}

	public void addNewTaskFirst(Task runnable) {
		runnable.setUiHandler(uiThreadHandler);
		synchronized (queue) {
			queue.addFirst(runnable);
		}
		semaphore.release();
	}

	public void addNewTask(Runnable runnable) {
		synchronized (queue) {
			queue.addLast(runnable);
		}
		semaphore.release();
	}

	public void addNewTaskFirst(Runnable runnable) {
		synchronized (queue) {
			queue.addFirst(runnable);
		}
		semaphore.release();
	}

	public void bringToFront(Runnable runnable) {
		if (runnable instanceof Task) ((Task) runnable).setUiHandler(uiThreadHandler);
		boolean removed;
		synchronized (queue) {
			removed = queue.remove(runnable);
			queue.addFirst(runnable);
		}
		// An item that was already queued has only moved, not been added, so no permit is released
		// and the count still matches the queue length.
		if (!removed) {
			semaphore.release();
		}
	}

	public void sendToBack(Runnable runnable) {
		if (runnable instanceof Task) ((Task) runnable).setUiHandler(uiThreadHandler);
		boolean removed;
		synchronized (queue) {
			removed = queue.remove(runnable);
			queue.addLast(runnable);
		}
		if (!removed) {
			semaphore.release();
		}
	}

	/**
	 * Clearing leaves permits behind. Workers that take them find the queue empty, get null and
	 * skip it.
	 */
	public void clearQueue() {
		synchronized (queue) {
			queue.clear();
		}
	}

	/**
	 * Keeps only the last item in the queue; for example, five queued items leave the fifth.
	 */
	public void clearOldTasks() {
		synchronized (queue) {
			while (queue.size() > 1) {
				queue.removeFirst();
			}
		}
	}

	private class WorkerThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				while (!isInterrupted()) {
					// Blocks until an item is signalled; an interrupt here throws and ends the
					// worker.
					semaphore.acquire();
					Runnable runnable;
					synchronized (queue) {
						if (queue.size() > 0) {
							runnable = queue.removeFirst();
						} else {
							runnable = null;
						}
					}
					if (runnable != null) {
						// A failing item is reported and the worker goes on with the next one.
						try {
							runnable.run();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}
}
