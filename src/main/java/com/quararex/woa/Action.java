package com.quararex.woa;

/**
 * 通用动作
 */
public abstract class Action {

    /**
     * 规定行为
     */
    public abstract void perform();
}
