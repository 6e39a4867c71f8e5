/*
 * Empty common parent for the app's activities, built on AppCompatActivity.
 */
package com.prirorio.base.activities

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    
}
