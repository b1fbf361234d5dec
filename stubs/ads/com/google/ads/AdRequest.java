/* Stand-in for the legacy ad SDK's ad request; it requests nothing. */
package com.google.ads;

public class AdRequest {
}
