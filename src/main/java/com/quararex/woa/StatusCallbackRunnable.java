/*
 * Calls the holder's callback with the code, its text from OpenAPI.getStatusText and null as the
 * third argument, on whichever thread runs it.
 */
package com.quararex.woa;

import com.quararex.woa.android.OpenAPI;

/**
 * 只返回状态码和状态所对应含义的回调信息
 *
 */
class StatusCallbackRunnable implements Runnable {
        final int code;
        final CallbackHolder task;

        StatusCallbackRunnable(CallbackHolder task, int code) {
            this.task = task;
            this.code = code;
        }

        /** 执行回调 */
        @Override
        public void run() {
            //回调接口通知客户端
            this.task.callback.callBack(code, OpenAPI.getStatusText(code), null);
        }

    }
