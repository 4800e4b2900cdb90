/*
 * Holds the mod id, which names the config file, and the shared logger.
 */
package com.obrirel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ObriRel {
	public static final String MOD_ID = "flora_physics";
	public static final Logger LOGGER = LoggerFactory.getLogger("Flora Physics");

	private ObriRel() {}
}
