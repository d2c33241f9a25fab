package com.torvifen.shagomer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
