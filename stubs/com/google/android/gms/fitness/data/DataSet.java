// Stand-in for the Google Fit client (not served): a small working replacement, see README.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pairs a data source with a copied, unmodifiable list of the points added through its builder;
 * its data type is the source's.
 */
public final class DataSet
{
    private final DataSource m_rSource;
    private final List<DataPoint> m_arPoints;

    private DataSet( DataSource rSource, List<DataPoint> arPoints )
    {
        m_rSource = rSource;
        m_arPoints = Collections.unmodifiableList( new ArrayList<>( arPoints ) );
    }

    public static Builder builder( DataSource rSource )
    {
        return new Builder( rSource );
    }

    public DataType getDataType()
    {
        return m_rSource.getDataType();
    }

    public List<DataPoint> getDataPoints()
    {
        return m_arPoints;
    }

    public static class Builder
    {
        private final DataSource m_rSource;
        private final List<DataPoint> m_arPoints = new ArrayList<>();

        private Builder( DataSource rSource )
        {
            m_rSource = rSource;
        }

        public Builder add( DataPoint rPoint )
        {
            m_arPoints.add( rPoint );
            return this;
        }

        public DataSet build()
        {
            return new DataSet( m_rSource, m_arPoints );
        }
    }
}
