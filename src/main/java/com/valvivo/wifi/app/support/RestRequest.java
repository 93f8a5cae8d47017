/*
 * Sends blocking HTTP requests for ApiClient with 5-second connect and read timeouts. get returns
 * the body only for status 200, and post succeeds only on 201 Created. Any other status
 * disconnects and raises UnexpectedResultException. I/O errors such as refused connections or
 * timeouts propagate as IOException subclasses for the caller to classify.
 */
package com.valvivo.wifi.app.support;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class RestRequest {

    public static String get(URL url) throws UnexpectedResultException, IOException {
        Logger.log("RestRequest", "Using url: " + url.toString());
        InputStream in = null;
        int resCode;
        final StringBuilder result;
        String line;

        result = new StringBuilder();
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(5000);
        urlConnection.setRequestMethod("GET");
        // connect and getResponseCode are where a refused connection or a read timeout surfaces as
        // an IOException subclass.
        urlConnection.connect();

        resCode = urlConnection.getResponseCode();

        Logger.log("RestRequest", "Get result code: " + resCode);

        if(resCode == HttpURLConnection.HTTP_OK){
            String response = urlConnection.getResponseMessage();
            in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            // readLine drops line terminators, so a multi-line body is joined with no separator.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

            Logger.log("RestRequest", "SERVER RESPONSE: " + response );
            Logger.log("RestRequest", "SERVER RESPONSE: " +  resCode);
            Logger.log("RestRequest", "CONNECTION: " + urlConnection.toString());
            Logger.log("RestRequest", "RESULT: " + result);


        } else{
            if(urlConnection != null) {
                urlConnection.disconnect();
            }

            Logger.log("RestRequest", "Unexpected get result code: " + resCode);

            throw new UnexpectedResultException();
        }

        if(urlConnection != null) {
            urlConnection.disconnect();
        }

        return result.toString();

    }

    public static void post(URL url, String data) throws UnexpectedResultException, IOException {
        Logger.log("RestRequest","Starting post request with url " + url.toString());

        HttpURLConnection urlConnection =  null;
        OutputStream os;

        urlConnection = (HttpURLConnection) url.openConnection();

        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(5000);
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        // The length is that of the UTF-8 bytes written below, not of the characters.
        urlConnection.setRequestProperty("Content-length", data.getBytes("UTF-8").length + "");
        // Fixed-length mode sends exactly this many bytes, so a body whose UTF-8 form differs from
        // the declared length makes the write fail with an IOException.
        urlConnection.setFixedLengthStreamingMode(data.getBytes("UTF-8").length);

        os = new BufferedOutputStream(urlConnection.getOutputStream());
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(data);
        // Closing the writer flushes the buffered text through the BufferedOutputStream and closes
        // the underlying stream, which completes the fixed-length body.
        writer.close();
        os.close();

        Logger.log("RestRequest","Connecting");
        // getOutputStream already opened the connection, so connect here has no further effect.
        urlConnection.connect();
        Logger.log("RestRequest", "Getting response code");
        int resCode = urlConnection.getResponseCode();
        Logger.log("RestRequest","Post result code for" + url +  ": " + resCode);

        if (resCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            // The caller's retries on a timeout are counted.
            Logger.log("RestRequest", "Retrying due to timeout");
            urlConnection.disconnect();
            throw new SocketTimeoutException();
        } else if(resCode != HttpURLConnection.HTTP_CREATED){
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
            Logger.log("RestRequest","Unexpected post result code: " + resCode);
            throw(new UnexpectedResultException());
        }

        if(urlConnection != null) {
            urlConnection.disconnect();
        }
    }
}
