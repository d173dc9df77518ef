// Stand-in for the host's API: a plug-in's provider of a plate.
package com.fr.fs.fun.impl;

import com.fr.fs.FSPlate;

public abstract class AbstractPlateProvider {
    public abstract int currentAPILevel();

    public abstract Class<? extends FSPlate> classForPlate();

    public abstract String mark();
}
