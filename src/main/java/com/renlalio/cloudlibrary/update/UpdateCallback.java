/*
 * Receives the stages of an update check, from start through messages, progress and errors to its
 * UpdateInfo result, and answers whether the check has finished or been cancelled.
 */
package com.renlalio.cloudlibrary.update;

public interface UpdateCallback {

    void onStart();

    void onMessage(String msg);

    void onDetails(String msg, String title, String content);

    void onPath(String path);

    void onProgress(String msg);

    void onError(String msg);

    void onResult(UpdateChecker.UpdateInfo info);

    void  onStop();

    boolean isFinished();

    boolean isCancelled();

}
