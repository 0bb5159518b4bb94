package com.amazon.device.messaging;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging, which the system provides on a device. It is always
 * supported; startRegister() makes a new registration id at once, and the id lasts for the process.
 */
public class ADM
{
    private static volatile String registrationId;

    public ADM(Context context)
    {
    }

    public boolean isSupported()
    {
        return true;
    }

    public String getRegistrationId()
    {
        return registrationId;
    }

    /**
     * The real ADM registers asynchronously.
     */
    public void startRegister()
    {
        registrationId = UUID.randomUUID().toString();
    }
}
