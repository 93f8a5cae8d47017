/*
 * Sends HTTPS requests authorized by a bearer token or by basic credentials, and returns or logs
 * the response body. get hands back the body and lets I/O errors through, post only logs them, and
 * requestToken never throws. get and post turn an HTTP 401 into UnauthorizedException, the only
 * status that gets its own exception. Details of each exchange are logged through FileLogger.
 */
package com.valvivo.geolocation.app.logging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class RestClient {
    /**
     * Throws IOException when the connection fails or the server answers with an error status
     * other than 401, because getInputStream throws for those.
     */
    public static String get(URL url, String token) throws IOException, UnauthorizedException {
        StringBuilder result = new StringBuilder();

        int responseCode = 0;

        HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("Authorization", "Bearer " + token);
        urlConnection.connect();

        responseCode = urlConnection.getResponseCode();
        String responseMessage = urlConnection.getResponseMessage();

        // A 401 has no input stream to read: getInputStream would throw an IOException instead.
        if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
            urlConnection.disconnect();
            throw new UnauthorizedException();
        }

        BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        // readLine drops line terminators, so the returned body is all the lines joined with
        // nothing between them.
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }

        FileLogger.log("Rest Request", "SERVER RESPONSE: " + responseMessage);
        FileLogger.log("Rest Request", "SERVER RESPONSE: " + responseCode);
        FileLogger.log("Rest Request", "CONNECTION: " + urlConnection.toString());
        FileLogger.log("Rest Request", "RESULT: " + result);

        if (urlConnection != null) {
            urlConnection.disconnect();
        }

        return result.toString();
    }
    /**
     * Network and I/O errors are logged and swallowed. The only exception that reaches the caller
     * is UnauthorizedException, thrown from the finally block after the connection is closed.
     */
    public static void post(URL url, String token, String body) throws UnauthorizedException {
        StringBuilder result = new StringBuilder();
        int responseCode = 0;
        HttpsURLConnection urlConnection = null;

        try {
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // The length is that of the UTF-8 bytes written below, not of the characters.
            urlConnection.setRequestProperty("Content-length", body.getBytes("UTF-8").length + "");

            // With a fixed length, the body is streamed without buffering and must be exactly this
            // many bytes: for example, 2 bytes for the single character é.
            urlConnection.setFixedLengthStreamingMode(body.getBytes("UTF-8").length);

            OutputStream writer = new BufferedOutputStream(urlConnection.getOutputStream());

            BufferedWriter bw = new BufferedWriter(
                    new OutputStreamWriter(writer, "UTF-8"));
            bw.write(body);
            // Closing the writer flushes the body, and this must happen before getResponseCode,
            // which waits for the server's answer.
            bw.close();
            writer.close();

            // Opening the output stream already connected, so this call has no further effect.
            urlConnection.connect();

            responseCode = urlConnection.getResponseCode();

            // Any status other than 201 has its error body read into result, so that it appears in
            // the log below.
            if (responseCode != HttpsURLConnection.HTTP_CREATED) {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getErrorStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
            }

            FileLogger.log("Rest Request", "BODY: " + body);
            FileLogger.log("Rest Request", "HEADER FIELDS: " + urlConnection.getHeaderFields());
            FileLogger.log("Rest Request", "RESPONSE MESSAGE: " + urlConnection.getResponseMessage());
            FileLogger.log("Rest Request", "CONNECTION: " + urlConnection.toString());
            FileLogger.log("Rest Request", "SERVER RESPONSE: " + responseCode);
            FileLogger.log("Rest Request", "RESULT: " + result);
        } catch (IOException e) {
            FileLogger.log("Rest Request", "POST IO EXCEPTION: " + e);
            FileLogger.log("Rest Request", "URL DURING EXCEPTION: " + url);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            // responseCode stays 0 when the request fails before a status arrives, so only a real
            // 401 raises this.
            if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                throw new UnauthorizedException();
            }
        }
    }

    /**
     * Posts a refresh_token grant as a form body and returns the response text. An error status
     * makes getInputStream throw, which is logged and leaves the result empty, so
     * ApiClient.refreshAccessToken then fails to parse it and returns an empty token.
     */
    public static String requestToken(URL url, String refreshToken, String origin, String basicFullToken) {
        StringBuilder result = new StringBuilder();
        HttpsURLConnection urlConnection = null;

        try {
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            // basicFullToken is placed after Basic exactly as given, with no encoding here.
            urlConnection.setRequestProperty("Authorization", "Basic " + basicFullToken);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            String body = "grant_type=refresh_token&refresh_token=" + refreshToken;

            OutputStream writer = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(writer, "UTF-8"));

            bw.write(body);
            bw.close();
            writer.close();

            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();

            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

            FileLogger.log("Rest Request", "HEADER FIELDS: " + urlConnection.getHeaderFields());
            FileLogger.log("Rest Request", "RESPONSE MESSAGE: " + urlConnection.getResponseMessage());
            FileLogger.log("Rest Request", "CONNECTION: " + urlConnection.toString());
            FileLogger.log("Rest Request", "SERVER RESPONSE: " + responseCode);

        } catch (IOException e) {
            FileLogger.log("Rest Request", "POST IO EXCEPTION: " + e);
            FileLogger.log("Rest Request", "URL DURING EXCEPTION: " + url);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            // any other failure is swallowed and the collected response returned
            FileLogger.log("Rest Request", "GOT_TOKEN_RESPONSE");
            return result.toString();
        }
    }
}
