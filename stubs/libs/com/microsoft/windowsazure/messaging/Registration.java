// Stand-in for an Azure Notification Hubs registration (not served by any registry here): one device handle with its tags on a hub.
package com.microsoft.windowsazure.messaging;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Registration {

	private final String registrationId;
	private final String hubPath;
	private final String pnsHandle;
	private final List<String> tags;

	Registration(String registrationId, String hubPath, String pnsHandle, String[] tags) {
		this.registrationId = registrationId;
		this.hubPath = hubPath;
		this.pnsHandle = pnsHandle;
		this.tags = Collections.unmodifiableList(Arrays.asList(tags.clone()));
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public String getHubPath() {
		return hubPath;
	}

	public String getPNSHandle() {
		return pnsHandle;
	}

	public List<String> getTags() {
		return tags;
	}
}
