/*
 * Requests Android runtime permissions for Unity and reports how many of the asked-for permissions
 * are held. grantPermission takes a '|'-separated list of short names, prefixes each with
 * android.permission., counts those already granted and, if any remain, adds a headless
 * RequestFragment whose onStart asks for them. Its result handler adds the newly granted ones to
 * the earlier count, sends the total as a string to the Unity callback and removes the fragment.
 * Every callback carries only a count, so the Unity side compares it with how many names it
 * passed; isGranted checks one name without asking.
 */
package com.teldetec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class PermissionGranter 
{
	private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
	private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
	/**
	 * These must match a GameObject and method on the Unity side, or UnitySendMessage has no
	 * receiver.
	 */
	private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "PermissionGranter";
	private static final String UNITY_CALLBACK_METHOD_NAME = "permissionRequestCallbackInternal";

	@SuppressLint("NewApi")
	public static void grantPermission(final Activity currentActivity, String permission)
	{
		// Below API 23 permissions are fixed at install, so the count of names is reported without
		// any check: "CAMERA|RECORD_AUDIO" sends "2".
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
		{
			final String[] permissionToPass = permission.split("\\|");
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, Integer.toString(permissionToPass.length));
		}
		else
		{		
			try
			{
				final List<String> permissionToRequest = new ArrayList<String>();
				Log.d("Teldetec", "PermissionGranter::grantPermission permission : " +permission);
				
				int grantedCount = 0;
				
				// For "CAMERA|RECORD_AUDIO" with only the camera held, grantedCount ends at 1 and
				// only android.permission.RECORD_AUDIO is requested.
				String[] parts = permission.split("\\|");
				for (String part : parts)
				{
					String androidPermission = "android.permission." + part;
					if (currentActivity.checkCallingOrSelfPermission(androidPermission) != PackageManager.PERMISSION_GRANTED)
					{
						Log.d("Teldetec", "PermissionGranter::grantPermission permission to request : " +androidPermission);
						permissionToRequest.add(androidPermission);
					}
					else
					{
						Log.d("Teldetec", "PermissionGranter::grantPermission permission is granted : " +androidPermission);
						grantedCount++;
					}
				}
				
				// Nothing left to ask, so the answer goes back at once and no fragment is added.
				if(permissionToRequest.isEmpty())
				{
					UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, Integer.toString(grantedCount));
					return;
				}
				
				final String[] permissionsToRequest = permissionToRequest.toArray(new String[permissionToRequest.size()]);
				final FragmentManager fragmentManager = currentActivity.getFragmentManager();
			    final RequestFragment request = new RequestFragment();
			    Bundle arguments = new Bundle();
			    arguments.putStringArray("permissionsToRequest", permissionsToRequest);
			    arguments.putInt("grantedCount", grantedCount);
			    request.setArguments(arguments);
			    
			    FragmentTransaction ft = fragmentManager.beginTransaction();
			    // Container id 0 attaches the fragment without any view; it exists only to receive
			    // the permission result.
			    ft.add(0, request);
			    ft.commit();
			}
			catch (Exception error)
			{
				Log.d("Teldetec", "PermissionGranter::grantPermission error : " +error.toString());
				// Any failure while checking or adding the fragment reports "0" so the Unity side
				// still gets a reply.
				UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "0");
			}
		}
	}
	
	/**
	 * The headless fragment that asks; Android adds only a fragment of a public static class. What
	 * it asks and the count already held are its arguments, so a recreated activity gets them back.
	 */
	public static class RequestFragment extends android.app.Fragment
	{
					@Override
			        public void onStart() 
			        {
			        	super.onStart();
			            // The request code 108 must match the case in onRequestPermissionsResult,
			            // or the result goes to the default branch and Unity never hears back.
			            requestPermissions(getArguments().getStringArray("permissionsToRequest"), 108);            
			        }
	
			        @Override
			        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
			        {
			            switch (requestCode) 
			            {
			                case 108: 
			                {
			                    // Starting from the count held before asking: with 1 already
			                    // granted and grantResults [GRANTED], Unity receives "2"; if
			                    // denied, it receives "1".
			                    int permissionGrantedCount = getArguments().getInt("grantedCount");
			                    for(int i=0;i<grantResults.length;++i)
			                    {
			                    	int result = grantResults[i];
			                    	if (result == PackageManager.PERMISSION_GRANTED)
			                    	{
			                    		++permissionGrantedCount;
			                    	}
			                    }
			                    
			                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, Integer.toString(permissionGrantedCount));
			                    
			                    // Removing the fragment after replying keeps it from lingering
			                    // attached to the activity once its one request is done.
			                    FragmentTransaction ft = getFragmentManager().beginTransaction();
			                    ft.remove(this);
			                    ft.commit();
			                    break;
			                }
			                default: 
			                {
			                    // Results for other request codes go to the base handler and send
			                    // nothing to Unity.
			                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			                }
			            }
			        }
	}

    /**
     * Takes a single short name, prefixed as in grantPermission; any exception during the check is
     * reported as not granted.
     */
    public static boolean isGranted(Activity currentActivity, String permission)
    {
    	try
    	{
    		String androidPermission = "android.permission." + permission;
    		
    		return (currentActivity.checkCallingOrSelfPermission(androidPermission) == PackageManager.PERMISSION_GRANTED);
    	}
    	catch (Exception error)
    	{
    		return false;
    	}
    }
}
