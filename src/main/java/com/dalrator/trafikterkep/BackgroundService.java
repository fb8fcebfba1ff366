/*
 * Runs one-shot jobs on a shared cached thread pool, allowing one live instance per subclass.
 * startService creates the class by reflection, records it by class name in a map used as its own
 * lock, and submits it; RunService removes the entry once run returns or throws, so the same class
 * can be started again afterwards.
 */
package com.dalrator.trafikterkep;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class BackgroundService {

	private static Map<String, BackgroundService> runningServices = new TreeMap<String, BackgroundService>();
	private static Executor executor = Executors.newCachedThreadPool();
	protected Context context;

	public static void startService(Context context, Class serviceClass) {
		synchronized (runningServices) {
			String service = serviceClass.getName();
			if (runningServices.get(service) != null) return;
			BackgroundService s = null;
			try {
				// The class needs an accessible no-argument constructor; any failure is logged and
				// nothing is registered or run.
				s = (BackgroundService) serviceClass.newInstance();
				s.context = context;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			runningServices.put(service, s);
			executor.execute(new RunService(s));
		}
	}

	protected abstract void run();
	
	private static class RunService implements Runnable {

		BackgroundService service;
		
		public RunService(BackgroundService service) {
			this.service = service;
		}
		
		@Override
		public void run() {
			try {
				service.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
			synchronized (runningServices) {
				runningServices.remove(service.getClass().getName());
			}
		}
	}
	
}
