/*
 * Describes one extra field of a category, as listed by xfields().
 */
package com.demo.demonews.data.net.dto;

import com.google.gson.annotations.SerializedName;

public class XFieldDto {
    public String key;
    public String title;
    public String type;
    public boolean required;
    public String values;
    public String[] options;
    /**
     * Maps the JSON key default, which is a Java keyword, onto defaultValue.
     */
    @SerializedName("default")
    public String defaultValue;
    public String desc;
    public boolean multiple;
}
