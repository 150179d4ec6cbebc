package com.demo.demonews.data.net.dto;

import com.google.gson.annotations.SerializedName;

/** user_avatar принимается также из ключей `foto` и `avatar`. */
public class CommentDto {
    public int id;
    public int post_id;
    public int user_id;
    public String author;
    /**
     * Several listed keys may be present at once; in that case Gson keeps the value read last.
     */
    @SerializedName(value = "user_avatar", alternate = {"foto", "avatar"})
    public String user_avatar;
    @SerializedName(value = "user_fullname", alternate = {"fullname"})
    public String user_fullname;
    public String date;
    public String text;
    public int like_count;
    public boolean liked;
    /**
     * Parent comment id, 0 when the key is absent.
     */
    public int parent;
    /** Родительский комментарий, на который дан ответ. */
    public ReplyTo reply_to;

    /** Сжатое представление родительского комментария (reply). */
    public static class ReplyTo {
        public String author;
        public String fullname;
    }
}
