package com.demo.demonews.data.net.dto;

/** Счётчики непрочитанного у пользователя. */
public class CountersDto {
    /**
     * Absent keys parse as 0, so missing counters read as nothing unread.
     */
    public int unread_messages;
    public int unread_notifications;
}
