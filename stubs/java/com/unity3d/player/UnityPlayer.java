/*
 * Stand-in of the Unity engine's UnityPlayer, not the engine: it holds the activity that the host
 * sets and writes each message sent to the game into the Android log (tag "UnityPlayer").
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
	}
}
