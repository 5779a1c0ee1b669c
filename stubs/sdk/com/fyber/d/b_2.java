// Stand-in for the Fyber SDK's delta of coins; a() gives the amount.
package com.fyber.d;

public class b_2 {
    private final double amount;

    public b_2(double amount) {
        this.amount = amount;
    }

    public double a() {
        return amount;
    }
}
