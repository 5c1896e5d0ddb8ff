package com.solvilia.dpstips.native_.persistence;

/**
 * ModelObjectCache.put calls shouldPostConstruct, and only when it returns true injects the object
 * and then calls postConstruct.
 */
public interface PostConstruct 
{
	/**
	 * PostConstruct is called after an ORMLite instantiates an object from the database and performs Dependency Injection on the object.
	 */
	public void postConstruct();

	/**
	 * Determine if the postConstruct function should be called.
	 * 
	 * @return Should the post construction be called for this object.
	 */
	public boolean shouldPostConstruct();
}
