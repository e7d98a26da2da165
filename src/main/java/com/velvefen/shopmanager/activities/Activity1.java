/*
 * Declares an activity that adds nothing to the platform Activity class.
 */
package com.velvefen.shopmanager.activities;

import android.app.Activity;

public class Activity1 extends Activity {
}
