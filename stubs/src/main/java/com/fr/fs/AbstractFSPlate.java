// Stand-in for the host's API: base of a plate.
package com.fr.fs;

public abstract class AbstractFSPlate implements FSPlate {
    public void initData() {
    }
}
