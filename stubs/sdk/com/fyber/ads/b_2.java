// Stand-in for the Fyber SDK's ad format, given when no ad is available.
package com.fyber.ads;

public class b_2 {
}
