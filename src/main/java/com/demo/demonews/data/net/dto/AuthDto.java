/*
 * Login or registration result: the session token plus basic user identity.
 */
package com.demo.demonews.data.net.dto;

public class AuthDto {
    public String token;
    public int user_id;
    public String user_name;
    public String user_avatar;
}
