// Stand-in for the Microsoft VM's com.ms.util.SystemVersionManager;
// util/EnvironmentProperties reaches it only on that VM.
package com.ms.util;

public class SystemVersionManager {
    public static java.util.Properties getVMVersion() {
	return new java.util.Properties();
    }
}
