/*
 * Carries one user's profile as eleven strings fixed by the constructor and read back through
 * matching getters; there are no setters, so changing any value needs a new instance.
 */
package com.intel.stc.utility;

public class StcUserIntelProfile
{
	private String url;
	private String userId;
	private String displayName;

	private String email;
	private String emailVerified;

	private String identifier;
	private String familyName;
	private String formattedName;
	private String givenName;
	private String middleName;
	private String providerName;
	
	/**
	 * Every parameter is a String, so passing two in the wrong order still compiles; values are
	 * stored by position exactly as given, nulls included.
	 */
	public StcUserIntelProfile(String url, String userId, String displayName, String email, String emailVerified, 
			 String identifier, String familyName, String formattedName, String givenName, String middleName, String providerName)
	{
		this.url = url;
		this.userId = userId;
		this.displayName = displayName;
		this.email = email;
		this.emailVerified = emailVerified;
		this.identifier = identifier;
		this.familyName = familyName;
		this.formattedName = formattedName;
		this.givenName = givenName;
		this.middleName = middleName;			
		this.providerName = providerName;
	}
	
	/**
	 * Each getter returns its field unchanged, null if the constructor received null.
	 */
	public String geturl() { return this.url; }
	public String getuserId() { return this.userId; }
	public String getdisplayName() { return this.displayName; }
	public String getemail() { return this.email; }
	public String getemailVerified() { return this.emailVerified; }
	public String getidentifier() { return this.identifier; }
	public String getfamilyName() { return this.familyName; }
	public String getformattedName() { return this.formattedName; }
	public String getgivenName() { return this.givenName; }
	public String getmiddleName() { return  this.middleName; }
	public String getproviderName() { return  this.providerName; }
}
