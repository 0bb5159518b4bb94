/*
 * Holds one compile-time switch, ADM_ENABLED, which is set to true.
 */
package com.galreto.awsclient;

public class AwsConfig {

    public static final boolean ADM_ENABLED = true;
}
