/*
 * One chat message as Gson reads it from the dialog endpoints.
 */
package com.demo.demonews.data.net.dto;

import com.google.gson.annotations.SerializedName;

/** Текст сообщения лежит в поле `content`; принимается и ключ "text". */
public class MessageDto {
    public int id;
    @SerializedName(value = "sender_id", alternate = {"from_user_id"})
    public int sender_id;
    public String sender_avatar;
    @SerializedName(value = "content", alternate = {"text"})
    public String content;
    /**
     * Typed Object, so Gson keeps whatever arrives: a JSON string becomes a String and a number
     * becomes a Double.
     */
    public Object created_at;
    public boolean is_out;
    public boolean is_read;

    public String text() {
        return content == null ? "" : content;
    }
}
