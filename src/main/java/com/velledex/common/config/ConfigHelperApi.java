package com.velledex.common.config;

import f.g.setup.ResultCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Utilities for a client of the Velledex config framework.
 *
 */
public interface ConfigHelperApi {
	/**
	 * These are the configs a client may read. ProtectionStatusConfig can be read but is not in
	 * permittedSetConfigs.
	 */
	public static final List<Class<? extends MoboConfigBase>> permittedGetConfigs = Arrays.asList(
		SSIDSettingsConfig.class, OptimizeConfig.class,
		FeatureConfig.class, SimRestrictionConfig.class,
		RegistrationConfig.class, ProtectionStatusConfig.class
		);
	/**
	 * These are just the configs that the server should be allowed to use
	 */
	public static final List<Class<? extends MoboConfigBase>> permittedSetConfigs = Arrays.asList(
		SSIDSettingsConfig.class, OptimizeConfig.class,
		FeatureConfig.class, SimRestrictionConfig.class,
		RegistrationConfig.class
		);
	/**
	 * These are the configs whose set is handled asynchronously; RegistrationConfig is the only
	 * entry.
	 */
	public static final List<Class<? extends MoboConfigBase>> asyncSetConfigs = Collections.singletonList(
		RegistrationConfig.class
		);

	/**
	 * Get a configuration object of the specified class.
	 * @param className name of the class that this config info represents
	 */
	MoboConfigBase getConfig(String className);

	FeatureConfig getFeatureConfig();

	OptimizeConfig getOptimizeConfig();

	ProtectionStatusConfig getProtectionStatusConfig();

	RegistrationConfig getRegistrationConfig();

	SSIDSettingsConfig getSSIDSettingsConfig();

	SimRestrictionConfig getSimRestrictionConfig();

	/**
	 * Reads an object from its string form.
	 */
	<T> T readObjectFromString(String data) throws ClassNotFoundException;
	/**
	 * Set a configuration object of the specified class.
	 */
	ResultCode setConfig(String className, String data);

	ResultCode setFeatureConfig(FeatureConfig c);

	ResultCode setOptimizeConfig(OptimizeConfig o);

	ResultCode setRegistrationConfig(RegistrationConfig c);

	ResultCode setSSIDSettingsConfig(SSIDSettingsConfig s);

	ResultCode setSimRestrictionConfig(SimRestrictionConfig c);

}
