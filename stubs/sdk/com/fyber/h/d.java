// Stand-in for the Fyber SDK's request error; a() gives its description.
package com.fyber.h;

public class d {
    private final String description;

    public d(String description) {
        this.description = description;
    }

    public String a() {
        return description;
    }
}
