/*
 * One notification entry; Gson leaves missing ints at 0 and missing strings null.
 */
package com.demo.demonews.data.net.dto;

public class NotificationDto {
    public int id;
    public String type;
    public String title;
    public String date;
    public int conversation_id;
    public int from_user_id;
    public String from_user_name;
    public int unread_count;
}
