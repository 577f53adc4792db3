package ru.ixmelin.csarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;

public class StatusUpdateService extends Service {
    // The status loop: a repeated start finds it running, onDestroy ends it
    private Thread statusThread;

    public StatusUpdateService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If we get killed, after returning from here, restart
        collectStatus();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (statusThread != null) {
            statusThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void collectStatus(){
        if (statusThread != null) {
            return;
        }
        final Context context=this.getBaseContext();
        statusThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                while(true){
                    AppLocationListener.setUpLocationListener(context);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        AppLocationListener.stopLocationListener(context);
                        return;
                    }

                    double latitude=0;
                    double longitude=0;
                    int batLevel=0;
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    Intent batteryStatus = context.registerReceiver(null, ifilter);
                    if(batteryStatus!=null){
                        batLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    }

                    if(AppLocationListener.imHere!=null){
                        latitude=AppLocationListener.imHere.getLatitude();
                        longitude=AppLocationListener.imHere.getLongitude();
                    }

                    AppLocationListener.stopLocationListener(context);

                    SqlDataManager dataManager=SqlDataManager.getManager(context);
                    dataManager.writeToHistory(batLevel,latitude,longitude);

                    String statString="";
                    Cursor values=dataManager.getHistory();
                    while(values.moveToNext()){
                        statString=statString.concat(values.getString(values.getColumnIndexOrThrow("StatDate")))
                                .concat(";");
                        statString=statString.concat(values.getString(values.getColumnIndexOrThrow("Battery")))
                                .concat(";");
                        statString=statString.concat(values.getString(values.getColumnIndexOrThrow("Latitude")))
                                .concat(";");
                        statString=statString.concat(values.getString(values.getColumnIndexOrThrow("Longitude")))
                                .concat(";")
                                .concat("\n");
                    }
                    SoapHelper soapHelper=SoapHelper.getManager();
                    String statResult[]=soapHelper.soapRequest(context,"WriteStat",statString);
                    if(statResult[0].equals("0")){
                        dataManager.markAsSent(values);
                    }
                    values.close();
                    try {
                        Thread.sleep(1800000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        statusThread.start();
    }
}
