/*
 * Uniform response envelope: ok wraps data with success true and a fixed message, while fail
 * carries only the message, with success false and null data.
 */
package com.el.coordinator.core.common.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer of every service call: success flag, message and data.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiResult<T> {

    private boolean success;

    private String msg;

    private T data;

    public static <T> ApiResult<T> ok() {
        return ok(null);
    }

    public static <T> ApiResult<T> ok(T data) {
        return new ApiResult<>(true, "操作成功", data);
    }

    public static <T> ApiResult<T> fail(String msg) {
        return new ApiResult<>(false, msg, null);
    }
}
