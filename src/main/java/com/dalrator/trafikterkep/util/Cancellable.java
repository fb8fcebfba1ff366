/*
 * Contract for work that can be flagged as cancelled and then queried.
 */
package com.dalrator.trafikterkep.util;

public interface Cancellable {
	public void cancel();
	public boolean isCancelled();
}
