// Stand-in for the host's API: the ways a report is shown.
package com.fr.fs.web;

public enum ShowType {
    PAGE, WRITE, VIEW, ANALYSE;

    public int toInt() {
        return ordinal();
    }
}
