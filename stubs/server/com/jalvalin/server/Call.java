// Part of the server replacement (stubs/server): a small working stand-in for the app's web server, which is not reachable here.
package com.jalvalin.server;

/** One answer of the server: a protocol function (by its decoded name) or a page (by its path). */
public interface Call {
	String answer(Req r) throws Exception;
}
