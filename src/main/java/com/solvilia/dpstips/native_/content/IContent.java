/*
 * Common contract for displayable content: lifecycle delegate, backing view, layer type change and
 * per-state memory estimate.
 */
package com.solvilia.dpstips.native_.content;

import android.view.View;

import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;

public interface IContent
{
	IContentLifecycle getLifecycleDelegate();

	View getView();

	boolean setLayerType(int layerType);

	int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState);
}
