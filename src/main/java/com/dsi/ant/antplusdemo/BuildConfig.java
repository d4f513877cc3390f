package com.dsi.ant.antplusdemo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
