// Stand-in for the Google Fit client (not served): a small working replacement, see README.
// No device is ever attached to a data source here.
package com.google.android.gms.fitness.data;

public final class Device
{
    private final String m_strManufacturer;
    private final String m_strModel;

    private Device( String strManufacturer, String strModel )
    {
        m_strManufacturer = strManufacturer;
        m_strModel = strModel;
    }

    public String getManufacturer()
    {
        return m_strManufacturer;
    }

    public String getModel()
    {
        return m_strModel;
    }
}
