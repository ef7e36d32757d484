// Stand-in for the Google Fit client (not served): a small working replacement, see README.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;

import java.util.List;

public final class DataReadResponse
{
    private final List<Bucket> m_arBuckets;

    public DataReadResponse( List<Bucket> arBuckets )
    {
        m_arBuckets = arBuckets;
    }

    public List<Bucket> getBuckets()
    {
        return m_arBuckets;
    }
}
