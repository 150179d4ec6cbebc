/*
 * One conversation entry from the dialogs list; missing numbers stay 0 and missing strings stay
 * null.
 */
package com.demo.demonews.data.net.dto;

/** Диалог; last — последнее сообщение. */
public class DialogDto {
    public int user_id;
    public int conversation_id;
    public String fullname;
    public String name;
    public String foto;
    public int unread_count;
    public DialogLastDto last;
}
