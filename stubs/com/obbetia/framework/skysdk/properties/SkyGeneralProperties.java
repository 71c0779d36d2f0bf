/* Stand-in for the TV platform SDK's system properties: each key is read from the Java system property
 * "skysdk.KEY"; the read-only config folder defaults to the one where the sample bootQueue.xml ships. */
package com.obbetia.framework.skysdk.properties;

public class SkyGeneralProperties {
	public static enum GeneralPropKey {ROCONFIGDIR}

	public static String getProperty(GeneralPropKey key) {
		return System.getProperty("skysdk." + key, "src/main/config");
	}
}
