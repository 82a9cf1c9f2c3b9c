package com.intel.stc.utility;

import java.util.UUID;

/**
 * Application Identifier for use within the STC framework
 * 
 */
public class StcApplicationId {
	/** Base UUID */
	public final UUID appUuid;

	/** UUID to access the cloud application */
	public final UUID apiId;

	/** Key to access the cloud application */
	public final String apiKey;

	/** Application type identifier */
	public final String appTypeId;

	/** Name of application */
	public final String serviceName;
	
	/** Role of the application */
	public final StcCloudAppRole appRole;

	/**
	 * The values are stored as given; nothing is checked for null.
	 */
	public StcApplicationId(UUID puuid, UUID papiId, String papikey, String pappTypeId,
			String pserviceName, StcCloudAppRole papprole) {
		appUuid = puuid;
		apiId = papiId;
		apiKey = papikey;
		appTypeId = pappTypeId;
		serviceName = pserviceName;
		appRole = papprole;
	}
}
