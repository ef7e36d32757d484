// Stand-in for the Google Fit client (not served): a small working replacement, see README.
package com.google.android.gms.fitness.data;

public final class DataSource
{
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final DataType m_rDataType;
    private final int m_nType;

    private DataSource( DataType rDataType, int nType )
    {
        m_rDataType = rDataType;
        m_nType = nType;
    }

    public DataType getDataType()
    {
        return m_rDataType;
    }

    public int getType()
    {
        return m_nType;
    }

    public String getAppPackageName()
    {
        return null;
    }

    public String getStreamName()
    {
        return "";
    }

    public String getStreamIdentifier()
    {
        // The real identifier also carries the app package, device and stream name. Here it is
        // just the type word and the type name, e.g. derived:com.google.step_count.delta.
        return ( m_nType == TYPE_RAW ? "raw" : "derived" ) + ":" + m_rDataType.getName();
    }

    public Device getDevice()
    {
        return null;
    }

    public static class Builder
    {
        private DataType m_rDataType;
        private int m_nType = TYPE_RAW;

        public Builder setDataType( DataType rDataType )
        {
            m_rDataType = rDataType;
            return this;
        }

        public Builder setType( int nType )
        {
            m_nType = nType;
            return this;
        }

        public DataSource build()
        {
            // The real builder refuses to build without a data type, but this one builds with a
            // null type.
            return new DataSource( m_rDataType, m_nType );
        }
    }
}
