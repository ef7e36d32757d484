// Stand-in for the Google Fit client (not served): a small working replacement, see README.
// Google Sign-In takes it as an extension; reading step data implies Fit's activity-read scope.
package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FitnessOptions implements GoogleSignInOptionsExtension
{
    public static final int ACCESS_READ = 0;
    static final String SCOPE_ACTIVITY_READ = "https://www.googleapis.com/auth/fitness.activity.read";

    private final List<Scope> m_arScopes;

    private FitnessOptions( Set<Scope> setScopes )
    {
        m_arScopes = new ArrayList<>( setScopes );
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @Override
    public int getExtensionType()
    {
        return FITNESS;
    }

    @Override
    public Bundle toBundle()
    {
        return new Bundle();
    }

    @Override
    public List<Scope> getImpliedScopes()
    {
        return new ArrayList<>( m_arScopes );
    }

    public static class Builder
    {
        private final Set<Scope> m_setScopes = new LinkedHashSet<>();

        public Builder addDataType( DataType rDataType, int nAccess )
        {
            // Step counts are activity data, and reading is the only access offered here.
            m_setScopes.add( new Scope( SCOPE_ACTIVITY_READ ) );
            return this;
        }

        public FitnessOptions build()
        {
            return new FitnessOptions( m_setScopes );
        }
    }
}
