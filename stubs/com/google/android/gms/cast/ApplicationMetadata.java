package com.google.android.gms.cast;

/**
 * Stand-in for play-services-cast's ApplicationMetadata (play-services-cast is not served): the
 * receiver application that a connection launched. The app only receives it in
 * CastStatusListener.onApplicationConnected and reads none of it.
 */
public final class ApplicationMetadata {
}
