package com.quararex.in.maiku;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
