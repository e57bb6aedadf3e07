/*
 * Stand-in for the Unity engine's native activity: a plain Activity with no engine.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
