/* Stand-in for the legacy ad SDK's banner size. */
package com.google.ads;

public class AdSize {
    /**
     * BANNER carries no size here, unlike the SDK's 320x50 banner.
     */
    public static final AdSize BANNER = new AdSize();
}
