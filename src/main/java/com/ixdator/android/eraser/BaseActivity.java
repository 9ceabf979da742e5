/*
 * An Activity subclass that adds no members of its own.
 */
package com.ixdator.android.eraser;

import android.app.Activity;

public class BaseActivity extends Activity {
}
