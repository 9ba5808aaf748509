/*
 * Holds the JSON reply to an upload as Gson fills it, field by field, with a getter and setter for
 * each key.
 */
package com.altaza.ghostracer.strava.Models;

import androidx.annotation.Keep;

@Keep
public class UploadResponse {

    private long id;
    private String external_id;
    private String error;
    private String status;
    private long activity_id;

    /**
     * Takes an int for a long field, so a value set here can't go beyond int range, while Gson
     * writes the field directly without that limit.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setExternal_id(String external_id) {
        this.external_id = external_id;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setActivity_id(int activity_id) {
        this.activity_id = activity_id;
    }

    public long getId() {
        return id;
    }

    public String getExternal_id() {
        return external_id;
    }

    /**
     * Returns the String error typed as Object, so callers must cast it or call toString; it is
     * null when no error was sent.
     */
    public Object getError() {
        return error;
    }

    public String getStatus() {
        return status;
    }

    public long getActivity_id() {
        return activity_id;
    }
}
