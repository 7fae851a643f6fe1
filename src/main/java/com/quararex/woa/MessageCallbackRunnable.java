/*
 * Passes a status code, its text from OpenAPI.getStatusText and a message string to the callback
 * held in a CallbackHolder, on whichever thread runs it; StatusCallbackRunnable does the same with
 * null in place of the message.
 */
package com.quararex.woa;

import com.quararex.woa.android.OpenAPI;

/**
 * 返回状态码、信息字符串和一段文字信息
 *
 */
class MessageCallbackRunnable implements Runnable {
        final int code;
        final String message;
        final CallbackHolder task;

        /**
         * @param task 登录回调
         * @param code 状态码
         * @param message 要传递的信息
         */
        MessageCallbackRunnable(CallbackHolder task, int code, String message) {
            this.task = task;
            this.code = code;
            this.message = message;
        }

        /** 执行回调 */
        @Override
        public void run() {
            //回调接口通知客户端
            this.task.callback.callBack(code, OpenAPI.getStatusText(code), message);
        }

    }
