/*
 * Adds no behaviour to UnityPlayerNativeActivity.
 */
package com.pelvavia.push.unity;

import com.unity3d.player.UnityPlayerNativeActivity;

public class UnityActivity extends UnityPlayerNativeActivity {

}
