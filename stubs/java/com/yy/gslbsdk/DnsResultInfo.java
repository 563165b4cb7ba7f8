/*
 * Stand-in for the GSLB DNS SDK's lookup result, which can't be had here (see README).
 */
package com.yy.gslbsdk;

/**
 * The addresses a host resolved to; empty when none.
 */
public class DnsResultInfo {
    public String[] mIps = new String[0];
}
