/*
 * Holds three string constants that name the cobrands.
 */
package com.cyrazo.androidtmobile.util;

public class Cobrands {

    public static final String COZI = "COZI"; //$NON-NLS-1$
    public static final String TMOBILE = "TMOBILE"; //$NON-NLS-1$
    public static final String USCELLULAR = "USCELLULAR"; //$NON-NLS-1$
}
