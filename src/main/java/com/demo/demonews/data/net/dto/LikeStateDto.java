/*
 * Like state returned by likePost and likeComment: the flag and the total count.
 */
package com.demo.demonews.data.net.dto;

public class LikeStateDto {
    public boolean liked;
    public int like_count;
}
