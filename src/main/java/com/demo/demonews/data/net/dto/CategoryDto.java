/*
 * One category; parent_id links it to another category's id.
 */
package com.demo.demonews.data.net.dto;

public class CategoryDto {
    public int id;
    public int parent_id;
    public String name;
    public String alt_name;
    public String icon;
    public String descr;
}
