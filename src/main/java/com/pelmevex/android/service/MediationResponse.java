/*
 * Holds the payload stream and status string of a response; each getter returns the same reference
 * its setter stored.
 */
package com.pelmevex.android.service;

import java.io.InputStream;

public class MediationResponse
{
    private InputStream payload;

    private String      status;

    public InputStream getPayload()
    {
        return payload;
    }

    public String getStatus()
    {
        return status;
    }

    public void setPayload(InputStream payload)
    {
        this.payload = payload;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }
}
