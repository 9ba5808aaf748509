/*
 * Callbacks a recording component implements for start, pause, resume, completion with a success
 * flag, and destroy.
 */
package com.altaza.ghostracer.shared.components;

public interface RecordComponent {
    void onStart();
    void onPause();
    void onResume();
    void onComplete(boolean success);
    void onDestroy();
}
