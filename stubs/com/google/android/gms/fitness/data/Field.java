// Stand-in for the Google Fit client (not served): a small working replacement, see README.
package com.google.android.gms.fitness.data;

public final class Field
{
    public static final Field FIELD_STEPS = new Field();

    private Field()
    {
    }
}
