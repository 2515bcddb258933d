// Stand-in for Google Cloud Messaging (not served by any registry here): the app only declares a field of this type.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
