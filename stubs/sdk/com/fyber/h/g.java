// Stand-in for the Fyber SDK's virtual currency callback: a delta of coins, a request error, or a currency error.
package com.fyber.h;

public interface g {
    void a(com.fyber.d.b_2 deltaOfCoins);

    void a(d requestError);

    void a(com.fyber.d.a_2 currencyError);
}
