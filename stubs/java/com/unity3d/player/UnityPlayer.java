/*
 * Stand-in for the Unity engine's player: it records and prints each message sent to a Unity
 * object, and runs no engine.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Each message sent, as "object.method(message)", for a run to see. */
    public static final List<String> sentMessages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String sent = gameObject + "." + method + "(" + message + ")";
        sentMessages.add(sent);
        System.out.println("Unity stand-in: " + sent);
    }
}
