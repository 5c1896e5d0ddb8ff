/*
 * Dagger binding that supplies ContentLifecycleDelegateFactory by calling its no-argument
 * constructor.
 */
package com.solvilia.dpstips.native_.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory>
		implements Provider<ContentLifecycleDelegateFactory> {

	public ContentLifecycleDelegateFactory$$InjectAdapter() {
		// The two keys name the class for provision and for members injection, and the true flag
		// marks the binding as singleton, in line with the class's @Singleton.
		super("com.solvilia.dpstips.native_.content.delegates.ContentLifecycleDelegateFactory", "members/com.solvilia.dpstips.native_.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
	}


	@Override
	public ContentLifecycleDelegateFactory get() {
		return new ContentLifecycleDelegateFactory();
	}

}
