package ru.ixmelin.csarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncEmployeeReceiver extends BroadcastReceiver {
	public SyncEmployeeReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent syncIntent = new Intent(context, SyncEmployee.class);
		context.startService(syncIntent);
		Intent collectStatIntent = new Intent(context, StatusUpdateService.class);
		context.startService(collectStatIntent);
	}
}
