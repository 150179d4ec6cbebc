/*
 * User profile returned by me, updateMe and searchUsers; missing ints stay 0.
 */
package com.demo.demonews.data.net.dto;

public class UserDto {
    public int user_id;
    public String name;
    public String fullname;
    public String foto;
    public String email;
    public String info;
    public String land;
    public int user_group;
    public int news_num;
    public int comm_num;
}
