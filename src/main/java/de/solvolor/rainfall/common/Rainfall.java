/*
 * Sets up the shared systems at startup. It loads the config from the given directory, then
 * empties the simulation and client snapshot singletons, and logs once.
 */
package de.solvolor.rainfall.common;

import de.solvolor.rainfall.common.client.RainfallClientState;
import de.solvolor.rainfall.common.config.RainfallConfigManager;
import de.solvolor.rainfall.common.simulation.RainfallSimulationManager;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared Rainfall lifecycle entry point.
 */
public final class Rainfall {
	public static final String MOD_ID = "rainfall";
	public static final Logger LOGGER = LoggerFactory.getLogger("Rainfall");

	private Rainfall() {
	}

	/**
	 * Initializes common systems.
	 */
	public static void init(Path configDirectory) {
		RainfallConfigManager.load(configDirectory);
		// Both singletons are cleared, so calling init again starts with no water cells and empty
		// debug stats.
		RainfallSimulationManager.INSTANCE.clear();
		RainfallClientState.INSTANCE.clear();
		LOGGER.info("Rainfall initialized");
	}
}
