/*
 * Inherits every list field from PostDto, so post() fills both sets.
 */
package com.demo.demonews.data.net.dto;

/** Расширенный Post для detail-view. */
public class PostDetailDto extends PostDto {
    public String[] images;
    public String xfields;
    public String tags;
    public String full_story;
}
