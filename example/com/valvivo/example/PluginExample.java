/*
 * Runs the three plug-ins end to end against local servers, in an order the run depends on. System
 * properties come first, then the servers, the process-wide HTTPS default and the cloud's account
 * and home, then the CordovaHost and the phone's state, and only then the calls. Each call is
 * awaited before the next line is read, so calls never overlap. The try-with-resources block
 * closes all three servers even when a call throws.
 */
package com.valvivo.example;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudApiServer;
import standin.HeatingControllerServer;
import standin.SmartConfigDevice;

/**
 * Runs the plug-ins in Cordova's place: starts the stand-ins on 127.0.0.1, sets the phone up (location on, permissions
 * granted, joined to a Smartbox network, Wi-Fi scan results), then runs the calls in the file named by -Dcalls (one a
 * line: service action json-args; # starts a comment), or example-calls.txt beside this class, and prints each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    /**
     * Upper bound per call; a call that never answers holds the run for 20 s before the next line
     * is read.
     */
    static final long BOUND_MS = 20000;

    @Test
    public void run() throws Exception {
        // One map feeds both HeatingControllerServer and the phone's scan results, so both see the
        // same SSIDs and levels; LinkedHashMap keeps HomeNet ahead of Neighbour.
        Map<String, Integer> networks = new LinkedHashMap<>();
        networks.put("HomeNet", -48);
        networks.put("Neighbour", -81);
        JSONObject info = new JSONObject().put("id", "1A2B").put("model", "Smartbox").put("version", "2.4.1");
        // Set before any plug-in exists; the SmartConfig ports match those SmartConfigDevice is
        // built with below, 17001 and 17002.
        System.setProperty("valvivo.device.url", "http://127.0.0.1");
        System.setProperty("valvivo.smartconfig.host", "127.0.0.1");
        System.setProperty("valvivo.smartconfig.port", "17001");
        System.setProperty("valvivo.smartconfig.replyPort", "17002");
        System.setProperty("valvivo.smartconfig.timeout", "3000");
        try (HeatingControllerServer controller = new HeatingControllerServer(18080, info, networks);
             CloudApiServer cloud = new CloudApiServer(18443, "ZXhhbXBsZTpzZWNyZXQ=");
             SmartConfigDevice device = new SmartConfigDevice(17001, 17002, new byte[] {0x24, 0x0a, (byte) 0xc4, 0x12, 0x34, 0x56})) {
            // Process-wide default that applies to each HttpsURLConnection opened afterwards,
            // including the plug-ins' calls to the server on 18443.
            HttpsURLConnection.setDefaultSSLSocketFactory(cloud.trustingContext().getSocketFactory());
            cloud.addAccount("user@example.com", "access-1", "refresh-1");
            cloud.putHome("user@example.com", "home-1", 41.38, 2.17, 150);
            CordovaHost host = new CordovaHost();
            CordovaHost.location(true);
            CordovaHost.grantLocation();
            CordovaHost.joinWifi("Smartbox_1A2B", "127.0.0.1");
            CordovaHost.scanResults(networks);
            System.out.println("Android " + Build.VERSION.SDK_INT + ", calls from " + source());
            // Splitting on \n leaves a \r on CRLF lines, which trim removes.
            for (String line : calls().split("\n")) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // At most three parts, so JSON arguments with spaces stay whole: "svc act [1, 2]"
                // gives svc, act and "[1, 2]"; a one-word line has no call[1] and throws
                // ArrayIndexOutOfBoundsException.
                String[] call = line.split("\\s+", 3);
                String answer = host.call(call[0], call[1], call.length > 2 ? call[2] : "[]").await(BOUND_MS);
                System.out.println(call[0] + " " + call[1] + " -> " + (answer == null ? "NO ANSWER within " + BOUND_MS + " ms" : answer));
            }
            // Up to 50 rounds of 100 ms looper time plus 100 ms sleep, ending early once the
            // device holds an SSID; the prints below show null if none came.
            for (int i = 0; i < 50 && device.getSsid() == null; i++) {
                CordovaHost.idle(100);
                Thread.sleep(100);
            }
            System.out.println("controller received: essid=" + controller.getEssid() + " pass=" + controller.getPassword());
            System.out.println("provisioned device received: ssid=" + device.getSsid() + " pass=" + device.getPassword());
        }
    }

    private static String source() {
        return System.getProperty("calls", "example-calls.txt");
    }

    private static String calls() throws IOException {
        String file = System.getProperty("calls");
        if (file != null && !file.isEmpty()) {
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        }
        // A relative name resolves in PluginExample's package; if the resource is absent, in is
        // null and readAllBytes throws NullPointerException.
        try (InputStream in = PluginExample.class.getResourceAsStream("example-calls.txt")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
