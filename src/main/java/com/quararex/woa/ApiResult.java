/*
 * Carries the outcome of an API call as an integer code, where 0 means success, plus response text
 * that stays an empty string when only a code is given.
 */
package com.quararex.woa;

/**
 * 接口调用封装的响应
 *
 */
public class ApiResult {
    /** 状态码, 0 为成功, 否则为失败 */
    private int code = 0;

    /** 响应内容, 默认为空字符串(不为null) */
    private String response = "";

    public ApiResult(int code) {
        this.code = code;
    }

    public ApiResult(int code, String response) {
        this.code = code;
        this.response = response;
    }

    public int getCode() {
        return code;
    }

    public String getResponse() {
        return response;
    }

    /** 是否成功 */
    public boolean isSuccess() {
        return (this.code == 0);
    }

    @Override
    public String toString() {
        // Renders, for example, code 0 with response "ok" as code[0],resp[ok].
        StringBuffer buffer = new StringBuffer("");

        buffer.append("code[");
        buffer.append(this.code);
        buffer.append("]");

        buffer.append(",resp[");
        buffer.append(this.response);
        buffer.append("]");

        return buffer.toString();
    }
}
