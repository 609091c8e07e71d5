/*
 * Declares three public string constants, each equal to its own field name.
 */
package com.cyrazo.android.util;

public class Cobrands {

    public final static String COZI = "COZI";
    public final static String USCELLULAR = "USCELLULAR";
    public final static String TMOBILE = "TMOBILE";
}
