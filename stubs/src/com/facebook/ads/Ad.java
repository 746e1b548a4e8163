// Stand-in for the Audience Network SDK (a service not rebuilt here): an ad the listener hears about.
package com.facebook.ads;

public interface Ad {
}
