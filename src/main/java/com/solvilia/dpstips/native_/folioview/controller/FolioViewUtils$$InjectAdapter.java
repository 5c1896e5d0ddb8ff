/*
 * Supplies FolioViewUtils objects to a Dagger graph: the constructor registers the provide key and
 * members key and marks the binding as a singleton, and get builds each instance with the
 * no-argument constructor.
 */
package com.solvilia.dpstips.native_.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a FolioViewUtils.
 */
public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils>
    implements Provider<FolioViewUtils> {

	public FolioViewUtils$$InjectAdapter() {
		super("com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils",
			  "members/com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils",
			  true, FolioViewUtils.class);
	}

	@Override
	public FolioViewUtils get() {
		FolioViewUtils result = new FolioViewUtils();

		return result;
	}


}
