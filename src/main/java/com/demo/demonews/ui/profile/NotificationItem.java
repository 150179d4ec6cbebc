/*
 * One row of the notifications list: a type (news or message), two display strings, and refId,
 * which holds a post id for news rows and a user id for message rows.
 */
package com.demo.demonews.ui.profile;

public class NotificationItem {
    public static final String TYPE_NEWS = "news";
    public static final String TYPE_MESSAGE = "message";

    public final String type;
    public final String title;
    public final String subtitle;
    public final int refId;

    public NotificationItem(String type, String title, String subtitle, int refId) {
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.refId = refId;
    }
}
