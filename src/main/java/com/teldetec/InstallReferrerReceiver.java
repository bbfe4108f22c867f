/*
 * Forwards the install-referrer broadcast to several other receivers. When the action matches, it
 * looks up this receiver's own manifest entry with its meta-data, treats every meta-data value as
 * the fully qualified name of a BroadcastReceiver class, creates each by reflection through its
 * no-argument constructor and hands it the same context and intent. Any exception during lookup or
 * forwarding is logged and ends the loop, so receivers after a failing one are not called.
 */
package com.teldetec;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

public class InstallReferrerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Log.d("Teldetec", "InstallReferrerReceiver::onReceive >> action : " +action);
        if (action.equals("com.android.vending.INSTALL_REFERRER"))
        {
            try
            {
                PackageManager pm = context.getPackageManager();
                // The component is named by a string literal, so moving or renaming this class
                // without updating it makes the lookup below throw NameNotFoundException.
                ComponentName componentName = new ComponentName(context, "com.teldetec.InstallReferrerReceiver");
                // GET_META_DATA is what fills metaData; without the flag it is null and nothing is
                // forwarded.
                ActivityInfo receiverInfo = pm.getReceiverInfo(componentName, PackageManager.GET_META_DATA);
                if ((receiverInfo != null) && (receiverInfo.metaData != null))
                {
                    // Each meta-data value names a receiver class to forward the referrer broadcast to
                    Bundle metaData = receiverInfo.metaData;
                    Set<String> keys = metaData.keySet();
                    if (keys != null)
                    {
                        Log.d("Teldetec", "InstallReferrerReceiver::onReceive >> Forward INSTALL_REFERRER count : " +keys.size());
                        Iterator<String> iterator = keys.iterator();
                        if (iterator != null)
                        {
                            while (iterator.hasNext())
                            {
                                String key = iterator.next();
                                // A meta-data value that is not a string comes back null here,
                                // Class.forName then throws, and the catch-all below logs it.
                                String value = metaData.getString(key);
                                ((BroadcastReceiver)Class.forName(value).newInstance()).onReceive(context, intent);
                                Log.d("Teldetec", "InstallReferrerReceiver::onReceive >> Forward INSTALL_REFERRER to " +value);
                            }
                            // Reached only after every listed receiver ran; with no meta-data the
                            // method falls through without logging anything.
                            return;
                        }
                    }
                }
            }
            catch (PackageManager.NameNotFoundException nameNotFoundError)
            {
                // Thrown when no receiver is registered under the name built above.
                Log.d("Teldetec", "InstallReferrerReceiver::onReceive >> No receiver to forward");
            }
            catch (InstantiationException instantiationError)
            {
                Log.d("Teldetec", "InstallReferrerReceiver::onReceive >> Forward INSTALL_REFERRER error : " +instantiationError.toString());
            }
            catch (IllegalAccessException accessError)
            {
                Log.d("Teldetec", "InstallReferrerReceiver::onReceive >> Forward INSTALL_REFERRER error : " +accessError.toString());
            }
            catch (ClassNotFoundException classNotFoundError)
            {
                Log.d("Teldetec", "InstallReferrerReceiver::onReceive >> Forward INSTALL_REFERRER error : " +classNotFoundError.toString());
            }
            catch (Exception error)
            {
                Log.d("Teldetec", "InstallReferrerReceiver::onReceive >> Forward INSTALL_REFERRER error : " +error.toString());
            }
        }
    }
}
