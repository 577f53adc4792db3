package ru.ixmelin.csarm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SOAP client of the 1C MobileOrderService. Every request carries the device's ANDROID_ID and a
 * data string, and the answer is a result code with an answer text. Every exchange is logged.
 */
public class SoapHelper {
    private static SoapHelper instance = null;

    public static synchronized SoapHelper getManager() {
        if (instance == null) {
            instance = new SoapHelper();
        }
        return instance;
    }

    /**
     * Returns {code, answer}, or {"-1", ""} when the server can't be reached or answers with an
     * HTTP error.
     */
    public String[] soapRequest(Context context, String method, String data) {
        // Returned unchanged on a connection error, an HTTP error or a parse error.
        String[] result = {"-1", ""};
        String root = context.getSharedPreferences(Constant.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(Constant.SERVER_ADDRESS, Constant.DOMAIN);
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // DeviceID and Data are escaped, so XML passed as data arrives as the text of Data rather
        // than as child elements.
        String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:m=\""
                + Constant.NAMESPACE + "\"><soap:Body><m:" + method + "><m:DeviceID>"
                + TextUtils.htmlEncode(deviceId == null ? "" : deviceId) + "</m:DeviceID><m:Data>"
                + TextUtils.htmlEncode(data) + "</m:Data></m:" + method + "></soap:Body></soap:Envelope>";
        HttpURLConnection connection = null;
        try {
            // The saved server address replaces the Constant.DOMAIN part of MAIN_REQUEST_URL.
            connection = (HttpURLConnection) new URL(Constant.MAIN_REQUEST_URL.replace(Constant.DOMAIN, root)).openConnection();
            // Waits at most 15 s to connect and 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", Constant.SOAP_ACTION + ":" + method);
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                    (Constant.REG_USER + ":" + Constant.REG_PASS).getBytes("UTF-8"), Base64.NO_WRAP));
            OutputStream out = connection.getOutputStream();
            out.write(envelope.getBytes("UTF-8"));
            out.close();
            // Any status other than 200 keeps {"-1", ""}.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The loop stops at the end of the stream, when read returns -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                XmlPullParser xpp = prepareXpp(body.toString("UTF-8"));
                // A missing return or Answer element leaves "" in its slot. Callers compare the
                // code with "0", so a missing code counts as a failure.
                String[] answer = {"", ""};
                for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
                    if (event == XmlPullParser.START_TAG && xpp.getName().equals("return")) {
                        answer[0] = xpp.nextText();
                    } else if (event == XmlPullParser.START_TAG && xpp.getName().equals("Answer")) {
                        answer[1] = xpp.nextText();
                    }
                }
                result = answer;
            }
        } catch (IOException | XmlPullParserException e) {
            Log.e("soap", method + ": " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Every call is logged, failed ones too, with the answer text, which is empty on failure.
        SqlDataManager.getManager(context).writeSoapLog(method, data, result[1]);
        return result;
    }

    public XmlPullParser prepareXpp(String answer) throws XmlPullParserException {
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(new StringReader(answer));
        return xpp;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * -1 is the code soapRequest itself uses for no connection. The other codes come from the
     * server, and any unlisted code shows the generic error.
     */
    public static String getErrorMessage(Context context, int code) {
        switch (code) {
            case -1:
                return context.getString(R.string.error_no_connection);
            case 1:
                return context.getString(R.string.error_unknown_order);
            case 2:
                return context.getString(R.string.error_order_taken);
            case 3:
                return context.getString(R.string.error_bad_data);
            default:
                return context.getString(R.string.error_unknown);
        }
    }
}
