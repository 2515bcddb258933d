/*
 * Single callback that hands a task's string result to the caller.
 */
package com.jalvalin.listeners;

public interface BasicTaskListener {
	void onReceiveResponse(String response);
}
