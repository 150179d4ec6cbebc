/*
 * One post in list responses such as posts, bookmarks and search; PostDetailDto extends it.
 */
package com.demo.demonews.data.net.dto;

import com.google.gson.annotations.SerializedName;

/** Соответствует JSON-полям, отдаваемым /api/posts. */
public class PostDto {
    public int id;
    public String title;
    public String short_story;
    public String alt_name;
    public String author;
    public String date;
    /**
     * A double, so fractional ratings from the JSON are kept as they are.
     */
    public double rating;
    public int views;
    /** Принимается также ключ {@code comments}. */
    @SerializedName(value = "comments_count", alternate = {"comments"})
    public int comments_count;
    public int like_count;
    public boolean bookmarked;
    public boolean liked;
    public String image_url;
    public String video_url;
    /**
     * Categories arrive here as plain strings, not as CategoryDto objects.
     */
    public String[] categories;
}
