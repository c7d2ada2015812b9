/*
 * Declares a broadcast receiver whose onReceive does nothing with the intents it receives.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context_, Intent intent_)
	{
	}
}
