package com.ixtero.rhapsody.rhapsodymonitoring;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
