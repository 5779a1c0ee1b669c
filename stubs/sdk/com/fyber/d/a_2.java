// Stand-in for the Fyber SDK's virtual currency error; a() gives its description.
package com.fyber.d;

public class a_2 {
    private final String description;

    public a_2(String description) {
        this.description = description;
    }

    public String a() {
        return description;
    }
}
