// Stand-in for the Facebook GraphResponse (not served by any registry here): the app reads only the JSON object passed beside it.
package com.facebook;

public class GraphResponse {

	GraphResponse() {
	}
}
