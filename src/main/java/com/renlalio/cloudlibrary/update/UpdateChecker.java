package com.renlalio.cloudlibrary.update;

/** The app update check as UpdateCallback reports it (CheckUpdateTask does the check). */
public class UpdateChecker {

    /** What UpdateCallback.onResult hands on. */
    public static class UpdateInfo {
    }
}
