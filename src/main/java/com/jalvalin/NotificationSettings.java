package com.jalvalin;

public class NotificationSettings {
    /*
     Sender id and listen connection string of the notification hub,
     needed to receive push notifications on client devices.
     */

    public static String SenderId = "YOUR_SENDER_ID";

    
    /*
     Notification hub name and full access connection string
    */
    
    public static String HubName = "YOUR_HUB_NAME";

    public static String HubListenConnectionString = "Endpoint=sb://notification-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_LISTEN_ACCESS_KEY";
    public static String HubFullAccess = "Endpoint=sb://notification-hub.example/;SharedAccessKeyName=DefaultFullSharedAccessSignature;SharedAccessKey=YOUR_FULL_ACCESS_KEY";
}
