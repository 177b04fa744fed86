/*
 * Names and descriptions for notification channels; MessagingService passes OTHER_CHANNEL as the
 * channel id when building notifications on Android O and later.
 */
package com.ixdenor.callzen.notification;

public class AppChannel {

    public static String ANNOUNCEMENT_CHANNEL = "Announcements"; // Announcements
    public static String ANNOUNCEMENT_DESC = "Data update or App related topic."; // Announcements
    public static String PROMOTION_CHANNEL = "Promotions"; // Promotions
    public static String PROMOTION_DESC = "Promotion related topic.";
    public static String OTHER_CHANNEL = "Others"; // Others
    public static String OTHER_DESC = "General topic.";

}
