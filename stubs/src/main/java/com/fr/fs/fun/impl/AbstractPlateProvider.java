package com.fr.fs.fun.impl;

import com.fr.fs.FSPlate;

/**
 * Stand-in of the report platform's API: what a plug-in names under extra-platform in plugin.xml,
 * giving its module's label and plate class.
 */
public abstract class AbstractPlateProvider {

    public abstract String mark();

    public abstract Class<? extends FSPlate> classForPlate();
}
