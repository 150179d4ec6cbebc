/*
 * Common envelope: an ok flag, a typed payload in data, and error text on failure.
 */
package com.demo.demonews.data.net.dto;

public class ApiResponse<T> {
    public boolean ok;
    public T data;
    public String error;
}
