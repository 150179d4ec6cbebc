package com.demo.demonews.data.net.dto;

/** Лёгкий ответ /me/unread — только unread_messages. */
public class UnreadDto {
    /**
     * Same count as CountersDto.unread_messages, without the notification count.
     */
    public int unread_messages;
}
