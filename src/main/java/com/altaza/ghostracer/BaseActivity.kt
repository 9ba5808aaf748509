/*
 * Base for the app's activities: after normal creation it turns on edge-to-edge drawing, passing a
 * transparent dark system-bar style for both bars.
 */
package com.altaza.ghostracer

import android.graphics.Color.TRANSPARENT
import android.os.Bundle

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dark = SystemBarStyle.dark(TRANSPARENT)
        val light = SystemBarStyle.dark(TRANSPARENT)
        enableEdgeToEdge(dark, light)
    }
}
