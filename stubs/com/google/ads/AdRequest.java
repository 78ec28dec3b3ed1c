/*
 * Stand-in for AdMob (com.google.ads), an ad service that is not rebuilt here: a request that
 * carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
