/*
 * Builds the collaborators that FolioPreviewProvider uses: a memory cache, a disk cache stored in
 * an app-private directory with a record manager over ApplicationOpenHelper, a remote provider
 * over the distribution service, and prefetchers. Every create method returns a new instance on
 * each call. _helper is field-injected after the constructor runs, so createDiskCache relies on
 * injection having completed.
 */
package com.solvilia.dpstips.native_.library.preview;

import android.content.Context;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.distribution.DistributionService;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.persistence.ApplicationOpenHelper;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the caches, providers and prefetchers used by FolioPreviewProvider.
 */
@Singleton
public class FolioPreviewProviderDependencyFactory {
	@Inject
	ApplicationOpenHelper _helper;

	private final SignalFactory _signalFactory;
	private final BackgroundExecutor _executor;
	private final FileUtils _fileUtils;
	private final BitmapFactory _bitmapFactory;
	private final StreamFactory _streamFactory;
	private final DistributionService _distributionService;

	@Inject
	public FolioPreviewProviderDependencyFactory(SignalFactory signalFactory, BackgroundExecutor executor, FileUtils fileUtils,
			BitmapFactory bitmapFactory, StreamFactory streamFactory, DistributionService distributionService) {
		_signalFactory = signalFactory;
		_executor = executor;
		_fileUtils = fileUtils;
		_bitmapFactory = bitmapFactory;
		_streamFactory = streamFactory;
		_distributionService = distributionService;
	}

	/**
	 * Context.getDir returns the named app-private directory and creates it if missing, so
	 * repeated calls resolve to the same folder.
	 */
	private static File getCacheDirectory() {
		Context context = MainApplication.getAppContext();
		return context.getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);
	}

	/**
	 * Uses the injected _helper, which is null until field injection has run.
	 */
	public PreviewCache createDiskCache() {
		return new DiskPreviewCache(getCacheDirectory(), new DiskPreviewCache.RecordManager(_helper), _fileUtils, _streamFactory,
				_bitmapFactory, _executor);
	}

	public PreviewCache createMemoryCache() {
		return new MemoryPreviewCache();
	}

	public PreviewProvider createRemotePreviewProvider() {
		return new RemotePreviewProvider(_distributionService, _bitmapFactory);
	}

	/**
	 * Forwards the folio list object as given, so the prefetcher sees the same list the provider
	 * holds.
	 */
	public PreviewPrefetcher createPreviewPrefetcher(PreviewCache cache, FolioPreviewProvider folioPreviewProvider,
			PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator, int portraitWidth, int landscapeWidth, List<Folio> folios,
			Orientation orientation) {
		return new PreviewPrefetcher(cache, folioPreviewProvider, priorityGenerator, portraitWidth, landscapeWidth, folios, orientation,
				_signalFactory, _executor);
	}
}
