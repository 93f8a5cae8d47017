/*
 * Lets the host ask the user for a permission with a request code.
 */
package com.valvivo.provisioning.app.d;

public interface PermissionCallback
{
    void requestPermission(int code, String permission);
}
