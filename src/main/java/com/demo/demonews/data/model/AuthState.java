/*
 * Immutable login state; the constructor turns a null user name into an empty string, so userName
 * is never null.
 */
package com.demo.demonews.data.model;

/**
 * Состояние авторизации пользователя.
 */
public class AuthState {
    public final boolean loggedIn;
    public final int userId;
    public final String userName;

    public AuthState(boolean loggedIn, int userId, String userName) {
        this.loggedIn = loggedIn;
        this.userId = userId;
        this.userName = userName == null ? "" : userName;
    }
}
