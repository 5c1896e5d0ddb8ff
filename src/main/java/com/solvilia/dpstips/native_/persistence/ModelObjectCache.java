package com.solvilia.dpstips.native_.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ModelObjectCache extends ReferenceObjectCache
{
	@Inject
	ObjectGraph applicationGraph;

	@Inject
	public ModelObjectCache()
	{
		// true makes the cache hold weak references, so unused model objects can be collected.
		super(true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T, ID> void put(Class<T> clazz, ID id,	T data)
	{
		//We must inject each model object as it is created or retrieved by ORMLite.
		T curData = get(clazz, id); 
		// Identity check: putting the same instance again skips injection, while a different
		// instance for the same id replaces it and is injected.
		if(curData != data) //Avoid double injection.
		{
			super.put(clazz, id, data);
			if(data instanceof PostConstruct && ((PostConstruct)data).shouldPostConstruct())
			{
				applicationGraph.inject(data);
				((PostConstruct)data).postConstruct();
			}
		}
	}

	/**
	 * Stores the object without injection or postConstruct.
	 */
	public <T, ID> void silentPut(Class<T> clazz, ID id, T data)
	{
		super.put(clazz, id, data);
	}
}
