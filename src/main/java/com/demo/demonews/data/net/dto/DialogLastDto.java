package com.demo.demonews.data.net.dto;

/** Последнее сообщение внутри DialogDto (id/text/created_at). */
public class DialogLastDto {
    public int id;
    public String text;
    /**
     * Kept as the raw string; no date parsing happens here.
     */
    public String created_at;
}
