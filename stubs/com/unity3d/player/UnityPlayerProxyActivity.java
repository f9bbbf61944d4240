/*
 * Stand-in for Unity's UnityPlayerProxyActivity: a plain Activity that push notifications open.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerProxyActivity extends Activity {
}
