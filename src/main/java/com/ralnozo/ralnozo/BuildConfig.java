package com.ralnozo.ralnozo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
