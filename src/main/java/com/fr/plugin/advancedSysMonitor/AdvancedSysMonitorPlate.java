package com.fr.plugin.advancedSysMonitor;

import com.fr.fs.FSPlate;
import com.fr.plugin.advancedSysMonitor.service.AdvancedSysMonitorService;
import com.fr.stable.fun.Service;

/**
 * The plugin's platform module: registers the "advance_monitor" service and the plugin's locale
 * bundle.
 */
public class AdvancedSysMonitorPlate implements FSPlate {

    @Override
    public Service[] service4Register() {
        // The StandInServer keys each service by its actionOP(), so a second service with the same
        // op would replace this one.
        return new Service[]{new AdvancedSysMonitorService()};
    }

    @Override
    public String[] getLocaleFile() {
        // This is a bundle base name, so it is resolved on the classpath with the locale suffixes.
        return new String[]{"com.fr.plugin.advancedSysMonitor.locale"};
    }
}
