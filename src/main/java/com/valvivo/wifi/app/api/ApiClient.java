/*
 * Talks to the device's HTTP API through one shared ApiClient. Each public call builds a URL from
 * baseUrl, port and a path, then sends it through RestRequest. Low-level failures become
 * ConnectionLostException or RequestFailedException for the caller. The network scan and the
 * device info read parse JSON replies, and the Wi-Fi setup posts a JSON body. Device info and
 * Wi-Fi setup retry by calling themselves with a raised attempt counter, while the scan makes a
 * single attempt.
 */
package com.valvivo.wifi.app.api;

import com.valvivo.wifi.app.model.NetworkEntry;
import com.valvivo.wifi.app.support.ConnectionLostException;
import com.valvivo.wifi.app.support.Logger;
import com.valvivo.wifi.app.support.RequestFailedException;
import com.valvivo.wifi.app.support.RestRequest;
import com.valvivo.wifi.app.support.ServiceException;
import com.valvivo.wifi.app.support.UnexpectedResultException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
    private String baseUrl = System.getProperty("valvivo.device.url", "http://192.168.4.1");
    private String port = "80";

    /**
     * Lazily created by getInstance; every caller shares its baseUrl and port.
     */
    private static ApiClient instance = null;
    private ApiClient() {
    }

    /**
     * An interrupt ends the wait early and is only logged, so the request that follows still runs.
     */
    private static void sleepQuietly(long timeMilis) {
        try {
            Thread.sleep(timeMilis);
        } catch (InterruptedException e) {
            Logger.log("Api", "Exception " + e);
        }
    }

    public LinkedList<NetworkEntry> getAvailableNetworks() throws ConnectionLostException, RequestFailedException, UnexpectedResultException, ServiceException {
        // Waits half a second before each scan request.
        sleepQuietly(500L);
        Logger.log("Api", "ON GET AVAILABLE WIFI NETWORKS");
        URL url;
        LinkedList<NetworkEntry> result = new LinkedList<>();

        String resultStr;
        // A refused connection and any other I/O failure both map to ConnectionLostException. A
        // non-200 reply from RestRequest passes through as UnexpectedResultException. JSON errors,
        // such as a missing essid or rssi, become RequestFailedException.
        try {
            url = new URL(baseUrl + ':' + port + "/mgr/wifi/scan");
            resultStr = RestRequest.get(url);
            Logger.log("Api", "GET AVAILABLE WIFI NETWORKS RESPONSE: " + resultStr);
            JSONArray arr = new JSONObject(resultStr).getJSONArray("wlan_list");

            for (int i = 0; i < arr.length(); i++) {
                JSONObject temp = arr.getJSONObject(i);
                NetworkEntry entry = new NetworkEntry();
                entry.essid = temp.getString("essid");
                entry.rssi = (float)temp.getDouble("rssi");
                // push inserts at the head, so the list comes out in the reverse order of
                // wlan_list: entries A, B, C yield C, B, A.
                result.push(entry);
            }

        } catch (ConnectException e) {
            Logger.log("Api", "CONNECTION LOST");
            throw new ConnectionLostException();
        }  catch (IOException e) {
            Logger.log("Api", "CONNECTION LOST");
            throw new ConnectionLostException();
        } catch (UnexpectedResultException e) {
            throw e;
        } catch (Exception e) {
            Logger.log("Api", "EXCEPTION: " + e);
            throw new RequestFailedException();

        }

        return result;
    }

    /**
     * The attempt counter i starts at 1. A SocketException or SocketTimeoutException retries with
     * i + 1 while i < 3, so at most three requests are made and the third failure throws
     * RequestFailedException. Every attempt, retries included, first sleeps 500 ms.
     */
    private JSONObject getDeviceInfoWithRetry(int i) throws ConnectionLostException, RequestFailedException, UnexpectedResultException, ServiceException {
        sleepQuietly(500L);
        Logger.log("Api", "ON GET DEVICE INFO");

        String resultStr;
        JSONObject result;

        try {
            URL url = new URL(baseUrl + ':' + port + "/info");
            resultStr = RestRequest.get(url);
            Logger.log("Api", "GET DEVICE INFO RESPONSE: " + resultStr);
            result = new JSONObject(resultStr);
        } catch (ConnectException e) {
            // ConnectException is a SocketException subclass, so catching it first makes a refused
            // connection fail at once instead of retrying.
            Logger.log("Api", "CONNECTION LOST");
            throw new ConnectionLostException();
        } catch (SocketException e){
            if (i < 3) {
                Logger.log("Api", "Retrying due to socket exception");
                // The recursive call's result, or its exception, becomes this attempt's outcome.
                result = getDeviceInfoWithRetry(i + 1);
            } else {
                Logger.log("Api", "Max socket exception retries reached on get device info");
                throw new RequestFailedException();
            }
        } catch(SocketTimeoutException e){
            if (i < 3) {
                Logger.log("Api", "Retrying due to timeout exception");
                result = getDeviceInfoWithRetry(i + 1);
            } else {
                Logger.log("Api", "Max timeout retries reached on get device info");
                throw new RequestFailedException();
            }
        } catch (UnexpectedResultException e) {
            throw e;
        } catch (Exception e) {
            // Other I/O errors and JSON parse errors end without retry.
            Logger.log("Api", "EXCEPTION: " + e);
            throw new RequestFailedException();
        }
        return result;

    }

    public JSONObject getDeviceInfo() throws ConnectionLostException, RequestFailedException, UnexpectedResultException, ServiceException {
        // Starting at 1 gives three attempts in total.
        return getDeviceInfoWithRetry(1);
    }


    /**
     * Affects only URLs built after this call, because each request reads port when it builds its
     * URL.
     */
    public void setPort(String port) {
        this.port = port;
    }

    public static ApiClient getInstance(){
        // The first call creates the instance; later calls return the same one.
        if(instance == null){
            instance = new ApiClient();
        }

        return instance;
    }

    /**
     * i is the attempt number, so with i = 1 up to three posts are made. A wrong status code, a
     * timeout or another I/O error retries while i < 3. At the limit, a wrong status gives
     * RequestFailedException, and a timeout or I/O error gives ConnectionLostException. Unlike the
     * reads, no delay comes before a retry.
     */
    public void setWifiConfig(String essid, String pass, int i) throws RequestFailedException, ConnectionLostException {
        Logger.log("Api", "Setting wifi config: " + essid);
        Logger.log("Api", "ON SET WIFI");
        URL url;

        try {
            url = new URL(baseUrl + ':' + port + "/mgr/wifi/network");
            JSONObject json = new JSONObject();

            json.put("essid", essid);
            json.put("pass", pass);

            // The replace turns every "\/" sequence in the serialized JSON back into "/", so
            // slashes in the ESSID or password reach the device unescaped.
            RestRequest.post(url, json.toString().replace("\\/", "/"));

        } catch (UnexpectedResultException e){
            if (i < 3) {
                Logger.log("Api", "Retrying due to wrong result code");
                setWifiConfig(essid, pass, i + 1);
            } else {
                Logger.log("Api", "Max wrong result code retries reached on set wifi config");
                throw new RequestFailedException();
            }
        } catch (SocketTimeoutException e){
            // This catch must come before the IOException one, since SocketTimeoutException is an
            // IOException subclass.
            if (i < 3) {
                Logger.log("Api", "Retrying due to timeout exception");
                setWifiConfig(essid, pass, i + 1);
            } else {
                Logger.log("Api", "Max timeout retries reached on set wifi config");
                throw new ConnectionLostException();
            }
        } catch (IOException e){
            if (i < 3) {
                Logger.log("Api", "EOF EXCEPTION. RETRYING");
                setWifiConfig(essid, pass, i + 1);
            } else {
                Logger.log("Api", "CONNECTION LOST");
                throw new ConnectionLostException();
            }
        } catch (Exception e) {
            // Remaining failures, such as a malformed URL, fail at once without retry.
            Logger.log("Api", "EXCEPTION: " + e);
            throw new RequestFailedException();
        }
    }
}
