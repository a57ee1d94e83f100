// Stand-in for AdMob's Ad (com.google.ads): what an AdListener hears about.
package com.google.ads;

public interface Ad {
}
