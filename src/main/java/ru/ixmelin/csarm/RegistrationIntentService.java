/*
 * Registers the device for push messages. On each start command, a new thread fetches a GCM token
 * for the app's sender id. Unless that token is already stored and marked uploaded, the thread
 * saves it, wraps it with the device's ANDROID_ID in a small XML document and sends it through
 * SoapHelper's UpdateGCM call. A reply of "0" marks it uploaded, and the thread stops the service
 * when it ends, whether the upload worked or not.
 */
package ru.ixmelin.csarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Xml;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class RegistrationIntentService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        onHandleIntent(intent);
        // onStartCommand runs on the main thread, so onHandleIntent only starts the worker and
        // returns. START_STICKY_COMPATIBILITY lets the system restart a killed service without
        // promising a new onStartCommand call.
        return START_STICKY_COMPATIBILITY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding isn't offered; the service is only started.
        return null;
    }

    protected void onHandleIntent(Intent intent)
    {
        final Thread downloadThread = new Thread(new Runnable() {

            public void run() {
                    Context context = getBaseContext();
                    InstanceID instanceID = InstanceID.getInstance(context);
                    try {
                        // getToken does blocking network work and reports failure with an
                        // IOException, caught below.
                        String token = instanceID.getToken(getString(R.string.sender_id), "GCM", null);

                        SharedPreferences sPref = getSharedPreferences("credentials", MODE_PRIVATE);
                        // The stored token is compared as well as the flag, so a changed token is
                        // uploaded even if the old one was.
                        if (token.equals(sPref.getString("gcm_token", "")) && sPref.getBoolean("gcm_token_uploaded", false))
                            return;

                        SharedPreferences.Editor ed = sPref.edit();
                        // The token is stored before upload, not yet uploaded, so a failed upload
                        // leaves it saved with the uploaded flag cleared, and the next start retries it.
                        ed.putString("gcm_token", token);
                        ed.putBoolean("gcm_token_uploaded", false);
                        ed.apply();

                        XmlSerializer serializer = Xml.newSerializer();
                        StringWriter writer = new StringWriter();
                        String xmlSend;
                        // Builds a UTF-8 document with standalone set: a userData element holding
                        // DeviceID and GCMToken.
                        try {
                            serializer.setOutput(writer);

                            serializer.startDocument("UTF-8", true);

                            serializer.startTag("", "userData");

                            serializer.startTag("", "DeviceID");
                            serializer.text(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                            serializer.endTag("", "DeviceID");

                            serializer.startTag("", "GCMToken");
                            serializer.text(token);
                            serializer.endTag("", "GCMToken");

                            serializer.endTag("", "userData");

                            serializer.endDocument();

                            xmlSend = writer.toString();

                        } catch (Exception e) {
                            // Serializer errors are rethrown unchecked, so they pass the
                            // IOException catch below; the finally still stops the service.
                            throw new RuntimeException(e);
                        }
                        String response = SoapHelper.getManager().soapRequest(context, "UpdateGCM", xmlSend)[0];
                        // The first element of the SOAP result decides: only "0" sets the uploaded
                        // flag, and any other reply leaves it false for the next start to retry.
                        if (response.equals("0"))
                        {
                            ed.putBoolean("gcm_token_uploaded", true);
                            ed.putString("gcm_token", token);
                            ed.apply();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The work is done: the service stops
                        stopSelf();
                    }
            }
        });
        downloadThread.start();
    }
}
