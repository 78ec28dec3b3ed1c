/*
 * Stand-in for Google Maps v1 (com.google.android.maps): something that a MapView holds over its
 * map. The stand-in draws nothing.
 */
package com.google.android.maps;

public abstract class Overlay {
}
