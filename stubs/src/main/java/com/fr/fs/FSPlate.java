package com.fr.fs;

import com.fr.stable.fun.Service;

/**
 * Stand-in of the report platform's API: a module of the platform, with the services it registers
 * and the base names of its locale bundles.
 */
public interface FSPlate {

    Service[] service4Register();

    String[] getLocaleFile();
}
