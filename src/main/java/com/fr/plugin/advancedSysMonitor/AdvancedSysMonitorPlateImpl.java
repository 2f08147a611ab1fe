/*
 * Registers the advanced system monitor as a platform plate provider, supplying its localized
 * module mark and AdvancedSysMonitorPlate as the plate class.
 */
package com.fr.plugin.advancedSysMonitor;

import com.fr.fs.FSPlate;
import com.fr.fs.fun.impl.AbstractPlateProvider;
import com.fr.general.Inter;

public class AdvancedSysMonitorPlateImpl extends AbstractPlateProvider {

	@Override
	public String mark() {
		return Inter.getLocText("FS-Plugin-SysMonitor_Module");
	}

	@Override
    public Class<? extends FSPlate> classForPlate() {
		return AdvancedSysMonitorPlate.class;
    }

}
