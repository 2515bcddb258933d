// Stand-in for the Google Analytics HitBuilders (not served by any registry here): builds the event's fields into a map that the no-op Tracker drops.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {

		private final Map<String, String> params = new HashMap<String, String>();

		public EventBuilder setCategory(String category) {
			params.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			params.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			params.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}
}
