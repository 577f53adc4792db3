package ru.ixmelin.csarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Calendar;

public class SyncEmployee extends Service {
    // Binder given to clients
    public final IBinder mBinder = new LocalBinder();
    // The order-sync loop: a repeated start finds it running, and it ends once onDestroy clears it
    private volatile Thread syncThread;

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        SyncEmployee getService() {
            // Return this instance of the service so clients can call public methods
            return SyncEmployee.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        syncThread = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If we get killed, after returning from here, restart
        prepareSheduler();
        return START_STICKY;
    }

    private void prepareSheduler(){
        new Thread(new Runnable() {
            @Override
            public void run() {

                Context context=getBaseContext();
                Intent dayNot = new Intent(context, ServiceSheduler.class);
                dayNot.setAction("Daily_notification");
                PendingIntent dayPen = PendingIntent.getBroadcast(context, 0, dayNot, 0);

                Intent hourNot = new Intent(context, ServiceSheduler.class);
                hourNot.setAction("Hourly_notification");
                PendingIntent hourPen = PendingIntent.getBroadcast(context, 0, hourNot, 0);

                Intent synchPhoto = new Intent(context, ServiceSheduler.class);
                synchPhoto.setAction("Synch_photo");
                PendingIntent synchPhoto_pen = PendingIntent.getBroadcast(context, 0, synchPhoto, 0);

                Intent synchStatus = new Intent(context, ServiceSheduler.class);
                synchStatus.setAction("Synch_status");
                PendingIntent synchStatus_pen = PendingIntent.getBroadcast(context, 0, synchStatus, 0);

                Intent synchUserInfo = new Intent(context, ServiceSheduler.class);
                synchUserInfo.setAction("Synch_user_info");
                PendingIntent synchUserInfo_pen = PendingIntent.getBroadcast(context, 0, synchUserInfo, 0);

                Intent synchPhotoArch = new Intent(context, ServiceSheduler.class);
                synchPhotoArch.setAction("Archive_photo");
                PendingIntent synchPhotoArch_pen = PendingIntent.getBroadcast(context, 0, synchPhotoArch, 0);


                //work cycle at 9 pm every day while app is running
                Calendar cal = Calendar.getInstance();
                Calendar now = Calendar.getInstance();
                cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
                cal.set(Calendar.MONTH, now.get(Calendar.MONTH));
                cal.set(Calendar.DATE, now.get(Calendar.DATE));
                cal.set(Calendar.HOUR_OF_DAY, 21);
                cal.set(Calendar.MINUTE, 00);
                cal.set(Calendar.SECOND, 00);
                cal.set(Calendar.MILLISECOND, 00);
                // Past 9 pm the first one is tomorrow's
                if (cal.before(now)) {
                    cal.add(Calendar.DATE, 1);
                }
                AlarmManager mng = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                mng.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, dayPen);

                mng.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+10000, 60000, hourPen);
                mng.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+10000, 30000, synchPhoto_pen);
                mng.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+10000, 10000, synchStatus_pen);
                mng.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+10000, 60000, synchUserInfo_pen);
                mng.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+10000, 10000, synchPhotoArch_pen);



            }
        }).start();
        synchOrders(getBaseContext());
    }

    private void synchOrders(final Context context) {
        if (syncThread != null) {
            return;
        }
        syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(syncThread == Thread.currentThread()) {
                    OrderHelper orderHelper = new OrderHelper();
                    orderHelper.orderStatus = OrderHelper.STATUS_SYNCH;
                    orderHelper.context = context;
                    orderHelper.doInBackground();

                    while (!orderHelper.isFinished()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        syncThread.start();

    }
}
