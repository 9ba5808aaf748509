/*
 * Holds an enabled flag, default true, and a ghost detail level, default 2.
 */
package com.altaza.ghostracer.shared.audio;

public class AudioOptions {
    boolean enabled=true;
    int ghostDetail=2;
}
