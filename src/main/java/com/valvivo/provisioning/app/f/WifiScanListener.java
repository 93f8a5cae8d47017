/*
 * Receives one scan's SSID-to-signal-level JSON or an error message.
 */
package com.valvivo.provisioning.app.f;

import org.json.JSONObject;

public interface WifiScanListener
{
    void onScanResults(JSONObject results);
    void onScanError(String message);
}
