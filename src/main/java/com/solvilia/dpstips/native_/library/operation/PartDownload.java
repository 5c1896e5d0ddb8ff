/*
 * Downloads, verifies and unpacks one folio part as a cancellable, pausable Operation that reports
 * byte-level progress. doWork records the server version as installed and persists the part. It
 * then either fetches a manifest and tile assets for instant viewing, or takes the progressive
 * path: download into the part's temp file, MD5 check, zip extraction into the part's root folder,
 * a final progress update, marking the part installed, and deleting the temp file. Downloads
 * resume from a byte offset when the server allows ranges. The download loop, validate and extract
 * share the byte counters and poll for interruption, so pause, suspend and cancel can stop work
 * between chunks.
 */
package com.solvilia.dpstips.native_.library.operation;

import android.net.Uri;

import com.solvilia.dpstips.native_.ViewerExceptionCode;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.distribution.DistributionService;
import com.solvilia.dpstips.native_.foliomodel.Tile;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader;
import com.solvilia.dpstips.native_.folioview.cache.ArticleCacheUtilities;
import com.solvilia.dpstips.native_.folioview.controller.NavigationController;
import com.solvilia.dpstips.native_.instantviewing.ContentProviderLocationReponse;
import com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils;
import com.solvilia.dpstips.native_.library.operation.exceptions.DistributionException;
import com.solvilia.dpstips.native_.library.operation.exceptions.PartDownloadException;
import com.solvilia.dpstips.native_.logging.LoggingService;
import com.solvilia.dpstips.native_.model.Content;
import com.solvilia.dpstips.native_.model.FolioPart;
import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.persistence.PostConstruct;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.HttpUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Formatter;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * The type argument makes the nested Progress class the progress type Operation stores and
 * publishes; PostConstruct supplies the hook that sets the owner.
 */
public class PartDownload
		extends Operation<PartDownload.Progress>
		implements PostConstruct
{
    /**
     * Filled by the injection adapter; none of these is set by the constructor.
     */
    @Inject NavigationController _navigationController;
    @Inject BackgroundExecutor _executor;
    @Inject LoggingService _loggingService;

    @Inject DistributionService _distributionService;
    @Inject InstantViewingUtils _instantViewingUtils;
    @Inject StreamFactory _streamFactory;
    @Inject FileUtils _fileUtils;
    @Inject ArticleCacheUtilities _articleCacheUtilities;
    @Inject FolioXmlReader _folioXmlReader;

    // It's possible to create a PartDownload instance
    // that doesn't have a part associated with it;
    // doWork fails in that case.
    protected FolioPart<?> _part = null;
    /**
     * Starts true so the first request asks for the offset already on disk; establishConnection
     * replaces it with the answer derived from each response code.
     */
    private boolean _serverSupportsRange = true;
    /**
     * Content-Length of the latest response, or -1 when absent; it stays 0 until a connection is
     * made, which keeps the first skip test in doProgressiveDownload off.
     */
    private long    _contentLength = 0l;
    /**
     * Current offset into the temp file: seeded from the file's length, advanced after each
     * written chunk, and reset to 0 whenever ranges are not supported.
     */
    private long    _bytesDownloaded = 0l;
    /**
     * With -1 the first throttled update always passes, because currentTime minus -1 is far above
     * 250.
     */
    private long    _lastProgressTime = -1;

    // ************************************************************************
    // Construction
    // ************************************************************************

    public PartDownload(FolioPart<?> part)
    {
        super(true);
        _part = part;

        // Flags read by Operation: this download can be cancelled or paused, reports determinate
        // progress, and treats failure as terminal.
        _isCancelable = true;
		_isPausable = true;
        _isDeterminate = true;
        _isFailureTerminal = true;
    }

    // ************************************************************************
    // PostConstruct implementation
    // ************************************************************************

    /**
     * Sets the owner
     */
	@Override
    public void postConstruct()
    {
        // Base setup runs first; the owner is then the part this download serves.
        super.postConstruct();
        
        setOwner(_part);
    }

    // ************************************************************************
    // PartDownload API
    // ************************************************************************

    @Override
    protected void updateProgress(PartDownload.Progress progress)
    {
        // Throttle updates to at most one every 250ms, so that progress is
        // passed on no faster than 4x a second regardless of the download rate.
        // The final update is always passed on.
        long currentTime = System.currentTimeMillis();
        // Example: after a pass at 1000ms, an update at 1200ms is dropped (200 is not above 250)
        // and one at 1251ms passes; a final Progress, where extracted equals total, passes even
        // 1ms after the last one.
        if (progress.isFinal() || (currentTime - _lastProgressTime) > 250)
        {
            _lastProgressTime = currentTime;
            super.updateProgress(progress);
        }
    }

    /**
     * Gets the part associated with this download
     *
     */
	public FolioPart<?> getPart()
    {
        return _part;
    }

	/**
     * Starts the download.
     *
     */
	@Override
    public void doWork()
            throws Throwable
    {
        // Guards instances built with a null part before any field of the part is touched.
        if(_part == null)
        {
            throw new IllegalStateException("setPart was never called for PartDownload");
        }

		// The size may be -1, which doProgressiveDownload reads as an unknown size.
		DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Size: %s bytes", _part.getId(), _part.getDownloadSize());

        // Mark the part as installed with the current server version before downloading
        _part.setInstalledVersion(_key, _part.getCurrentServerVersion()); 
        // A persist failure is only logged; the download continues with the version set in memory.
        try {
			_part.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist part.");
		}
		
		boolean instantViewable = getPart().getFolio().isInstantViewable();
        // HTMLResources parts always take the progressive path, even inside an instant-viewable
        // folio.
        if (instantViewable && _part.getId().contentEquals("HTMLResources"))
        {
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "HTMLResources. Progressive download HTMLResources");
            instantViewable = false;
        }
        if (instantViewable)
        {
            // doInstantViewing returns false only when the manifest reports the article as not
            // instant-viewable; an exception thrown there propagates out of doWork without this
            // fallback.
            if(!doInstantViewing())
            {
                DpsLog.e(DpsLogCategory.INSTANTVIEWING, "Article cannot instant view, falling back to progressive. Article = %s", _part.getServerId());
                doProgressiveDownload();
            }
        }
        else
        {
            doProgressiveDownload();
        }
    }

    /**
     * Runs download, validate and extract in that order, timing each for verbose logging. Validate
     * must precede extract: for a non-stage folio, a hash mismatch deletes the temp file and
     * throws, so a bad archive is never unpacked.
     */
    private void doProgressiveDownload()
            throws Throwable
    {
        // Initialize our timer
		long s = System.currentTimeMillis();

        // Determine how far we've gotten so far, total
        if (_part.getTempFile(_key).exists())
        {
            // Bytes left on disk by an earlier run become the range offset, so a part interrupted
            // at 4096 bytes resumes from byte 4096.
            _bytesDownloaded = (int) _part.getTempFile(_key).length();
        }
        // Updates will be posted by download

        _part.persist();

        // Download
        if (
                !((_contentLength > 0l && !_serverSupportsRange && _bytesDownloaded >= _contentLength) ||
                        (_part.getDownloadSize() != -1 && _bytesDownloaded >= _part.getDownloadSize())))
        {
            // Downloading is skipped when the temp file already covers either the Content-Length
            // of the last full-body response or the part's declared size; -1 means the size is unknown.
            try
            {
                // Any error other than DistributionException, such as PartDownloadException,
                // CancellationException or SuspensionException, propagates unchanged.
                download();
            }catch(DistributionException ex) {
                // A 416 response (range not satisfiable) is neither reported again nor rethrown,
                // so processing moves on to validation with the temp file as it stands;
                // establishConnection has already logged it.
                if (ex.getResponseCode() != 416) {
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.message = ex.getMessage();
					_loggingService.createLogBuilder().setIssueId(_part.getFolio().getId())
							.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                            .setArticleId(_part.getId())
							.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                            .setPayload(payload)
                            .send();
                    // Other status failures are reported as an incomplete download and end doWork.
                    throw ex;
                }
            }
        }

        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Down: %sms", _part.getId(), (System.currentTimeMillis() - s));
        // Validate
        s = System.currentTimeMillis();
		
		try
        {
            // A NoSuchAlgorithmException is only logged as a warning, so extraction then runs on
            // an unchecked temp file.
            validate();
        }
        catch (NoSuchAlgorithmException e)
        {
            DpsLog.w(DpsLogCategory.DOWNLOAD, e);
        }

        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Val: %sms", _part.getId(), (System.currentTimeMillis() - s));
        // Extract
        s = System.currentTimeMillis();
		 extract();

        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Extr: %sms", _part.getId(), (System.currentTimeMillis() - s));

        // Complete our work.
        // Complete all phases, i.e. progress if it hasn't been done already
        long bytesTotal = _part.getDownloadSize();
        // Forces all three phases to the declared size so this Progress counts as final (extracted
        // equals total) and always passes the throttle in updateProgress.
        Progress p = new Progress(_part);
        p._bytesDownloaded = bytesTotal;
        p._bytesValidated = bytesTotal;
        p._bytesExtracted = bytesTotal;
        updateProgress(p);

        // Now that we're done, mark as installed and remove the temp file.
        _part.setInstalled(_key, true);
        // The temp file is deleted only after the part is marked installed.
        deleteTempFiles();
    }

    public Progress getProgress()
    {
        // Builds the Progress lazily under the shared lock, so concurrent callers get the same
        // instance, seeded by resetProgress from the temp file's length.
        synchronized (_progressLock)
        {
            if (super.getProgress() == null)
            {
                resetProgress();
                super.getProgress()._content = _part;
            }

            return super.getProgress();
        }
    }

    // ************************************************************************
    // Support functions
    // ************************************************************************

    protected void cleanUp()
    {
        // In the FAILED state the temp file and installed version are kept; otherwise the
        // installed version is cleared to -1 and the partial file removed. download calls this
        // before throwing CancellationException.
        if (!getState().equals(OperationState.FAILED))
        {
            _part.setInstalledVersion(_key, -1);
            deleteTempFiles();
        }
    }

    private HttpURLConnection establishConnection()
            throws DistributionException,IOException
    {
        // Without range support the request starts at byte 0 instead of the stored offset.
        if (!_serverSupportsRange)
        {
            _bytesDownloaded = 0l;
        }

        // The current offset is handed to the distribution service, which builds the request for
        // that starting point.
        HttpURLConnection connection = _distributionService.getConnectionForPartDownload(_part, _bytesDownloaded);
        
        connection.connect();
        int responseCode = connection.getResponseCode();
        
        // A non-success status is logged with its URL and code, the connection is closed, and the
        // code is carried in the exception so doProgressiveDownload can single out 416.
        if (!HttpUtils.isHttpSuccessful(responseCode))
        {
			LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
			payload.requestUrl = connection.getURL().toExternalForm();
            payload.httpStatusCode = Integer.toString(responseCode);
			_loggingService.createLogBuilder().setIssueId(_part.getFolio().getId())
					.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setExternalErrorCode(payload.httpStatusCode)
					.setClientEventErrorType(LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD)
					.setArticleId(_part.getId())
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
					.setPayload(payload)
					.send();
            connection.disconnect();
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
                        "Failed to download " + _part, null, connection.getURL(), responseCode);
        }

        String contentType = connection.getContentType();

        // Accepted only if the header contains one of the two article or folio zip types; anything
        // else closes the connection and throws UNEXPECTED_CONTENT_TYPE.
        if (!contentType.contains("application/vnd.adobe.article+zip") &&
            !contentType.contains("application/vnd.adobe.folio+zip"))
        {
            connection.disconnect();
            throw new DistributionException(ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE,
                    "Failed to download " + _part +
                            " because contentType was: " + connection.getContentType(),
                    null, connection.getURL(), responseCode);
        }

        // HttpURLConnection returns -1 when the length is unknown, and that value fails the
        // greater-than-zero test in doProgressiveDownload.
        _contentLength = connection.getContentLength();
        // Re-evaluated on every connection, including reconnects after a pause, so a server that
        // stops honouring ranges forces a restart from zero.
        _serverSupportsRange = HttpUtils.canSupportRange(responseCode);

        // A full-body response starts at byte 0, which matches the truncating stream that download
        // opens when the offset is zero.
        if (!_serverSupportsRange)
        {
            // Reset our downloaded count.
            if (_bytesDownloaded != 0l)
            {
                _bytesDownloaded = 0l;
            }
        }
		
        return connection;
    }

    /**
     * Streams the response body into the temp file in 10240-byte chunks, updating progress after
     * each chunk and handling pause, suspend and cancel between chunks. The finally block closes
     * whichever of the two streams and the connection were opened.
     */
    private void download()
            throws DistributionException,PartDownloadException
    {
        HttpURLConnection connection = null;
        OutputStream streamToTempFile = null;
        InputStream streamFromWeb = null;
        try
        {
            try
            {
                // IOExceptions here become NETWORK_UNAVAILABLE, while a DistributionException for
                // a bad status or content type passes through unchanged.
                connection = establishConnection();

                // Open communications, and associate our streams
                streamFromWeb = connection.getInputStream();
            }
            catch (IOException exIO)
            {
                // Cover for being unable to get connected.
                throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE,
                        "There was a problem establishing a connection to the server for download of "
                                + _part, exIO);
            }

            try
            {
                // The file is appended when resuming from a non-zero offset and truncated
                // otherwise; establishConnection has already set the offset to 0 if ranges are
                // unsupported.
                streamToTempFile = (_bytesDownloaded > 0l ?
                        _streamFactory.createFileOutputStream(_part.getTempFile(_key), true) :
                        _streamFactory.createFileOutputStream(_part.getTempFile(_key), false));
            }
            catch (IOException e)
            {
                // During our attempt to create the output stream, we might encounter errors from failing to
                // create the destination directory, failing to establish rights, etc.
				LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
				payload.message = e.getMessage();
				_loggingService.createLogBuilder().setIssueId(_part.getFolio().getId())
						.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
						.setClientEventErrorType(LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD)
						.setArticleId(_part.getId())
						.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
						.setPayload(payload)
						.send();
                throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                        "There was a problem opening the temp file for download of "
                                + _part, e);
            }

            byte[] buffer = new byte[10240];
            int bytesRead;

            while (true)
            {
                try
                {
                    bytesRead = streamFromWeb.read(buffer);
                }
                catch (IOException ex)
                {
					LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
					payload.message = ex.getMessage();
					_loggingService.createLogBuilder().setIssueId(_part.getFolio().getId())
							.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
							.setClientEventErrorType(LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                            .setArticleId(_part.getId())
							.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                            .setPayload(payload)
                            .send();
                    // A read failure is logged with the file-system reason but thrown as
                    // NETWORK_UNAVAILABLE.
                    throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE,
                            "Failed during download of " + _part, ex);
                }

                // End of body.
                if (bytesRead == -1)
                    break;

                try
                {
                    streamToTempFile.write(buffer, 0, bytesRead);
                }
                catch (IOException ex)
                {
					LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
					payload.message = ex.getMessage();
					_loggingService.createLogBuilder().setIssueId(_part.getFolio().getId())
							.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
							.setClientEventErrorType(LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                            .setArticleId(_part.getId())
							.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                            .setPayload(payload)
                            .send();
                    throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                            "Failed during writing of downloaded content from " + _part, ex);
                }

                _bytesDownloaded += bytesRead;
                // The fallback Progress is used only if getProgress returns null; update changes
                // just the downloaded count and leaves validated and extracted as they were.
                updateProgress((getProgress() != null ? getProgress() : new Progress(_part)).update(_bytesDownloaded, null, null));
                
                // Checked under the instance lock after every written chunk, so a pause or cancel
                // takes effect at most one chunk (10240 bytes) late.
                synchronized (this)
                {
                    if(wasInterrupted())
                    {
                        try
                        {
                            // Both the input stream and the connection are closed before deciding
                            // what to do, so a paused download holds no socket while it waits.
                            streamFromWeb.close();
                            connection.disconnect();

                            // Without range support the resumed request starts again at 0, so the
                            // temp file is reopened truncated to match.
                            if(!_serverSupportsRange)
                            {
                                streamToTempFile.close();
                                streamToTempFile = _streamFactory.createFileOutputStream(_part.getTempFile(_key), false);
                            }
                		}
                		catch(IOException ex){}

                        // Not paused means cancelled or suspended: a cancel cleans up and throws
                        // CancellationException, and any other interruption throws
                        // SuspensionException.
                        if(!isPaused())
                        {
                            if(isCancelled())
                            {
                                cleanUp();
                                throw new CancellationException();
                            }

                            throw new SuspensionException();
                        }

                        try
                        {
                            // Blocks until resumed; an interrupt during the wait is handled the
                            // same way as a non-paused interruption.
                            waitForResume();
                        }
                        catch(InterruptedException ex)
                        {
                            if(isCancelled())
                            {
                                cleanUp();
                                throw new CancellationException();
                            }

                            throw new SuspensionException();
                        }

                        try
                        {
                            // Reconnects from the current offset; with range support the output
                            // stream is kept open, so new bytes append after those already
                            // written.
                            connection = establishConnection();

                            // Open communications, and associate our streams
                            streamFromWeb = connection.getInputStream();
                        }
                        catch (IOException exIO)
                        {
                            // Cover for being unable to get connected.
                            throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE,
                                    "There was a problem establishing a connection to the server for download of "
                                            + _part, exIO);
                        }
                    }
                }
            }
            
            // If the body ended short of the declared size, say 9000 of 10000 bytes, downloaded
            // progress is raised to 10000 unless cancelled or suspended; validate decides whether
            // the file is actually complete.
            if (getProgress() != null && getProgress()._bytesDownloaded < getProgress()._totalBytes
                    && !isCancelled() && !isSuspended())
            {
                updateProgress(getProgress().update(getProgress()._totalBytes, null, null));
            }
        }
        finally
        {
            // Close failures are ignored so they cannot hide the exception or result of the try
            // block.
            if (streamToTempFile != null)
            {
                try
                {
                streamToTempFile.close();
                }catch(IOException ex){}
            }
            if (streamFromWeb != null)
            {
                try
                {
                streamFromWeb.close();
                }catch(IOException ex){}
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Hashes the temp file in 10240-byte reads, checking for interruption after each non-empty
     * read, then compares the lowercase hex form of the digest with the part's expected MD5.
     */
    private void validate()
            throws NoSuchAlgorithmException,PartDownloadException,InterruptedException
    {
        // Establish our streams
        InputStream streamInput = null;
        // The digest comes from the stream factory before the try, so a failure to obtain it
        // leaves no stream open.
        MessageDigest md5Digest = _streamFactory.getMD5Digest();

        try
        {
            File tempFile = _part.getTempFile(_key);
            streamInput = _streamFactory.createFileInputStream(tempFile);

            byte[] buffer = new byte[10240];

            int bytesRead;
            do
            {
                bytesRead = streamInput.read(buffer);
                if (bytesRead > 0)
                {
                    md5Digest.update(buffer, 0, bytesRead);

                    // May be canceled
                    checkForInterruption();
                }
            }
            while (bytesRead != -1);
        }
        catch (IOException e)
        {
			LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
			payload.message = e.getMessage();
			_loggingService.createLogBuilder().setIssueId(_part.getFolio().getId())
					.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
					.setClientEventErrorType(LoggingService.ClientEventErrorType.VALIDATE)
                    .setArticleId(_part.getId())
					.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                    .setPayload(payload)
                    .send();
            throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                    "There was a problem accessing the local temp file for " + _part, e);
        }
        finally
        {
            // Runs on both success and failure, so validated progress reaches the total before the
            // stream is closed.
            if (getProgress()._bytesValidated < getProgress()._totalBytes)
            {
                updateProgress(getProgress().update(null, getProgress()._totalBytes, null));
            }

            if (streamInput != null)
            {
                try
                {
                streamInput.close();
                }catch(IOException ex) {}
            }
        }

        // Flush and load our files
        byte[] fileDigest = md5Digest.digest();

        // Reset our digest to return it to a known-good state.
        md5Digest.reset();

        // Create a hex string from our byte array
        StringBuilder result = new StringBuilder(fileDigest.length << 1);
        // The buffer gets two characters per byte. %02x prints each byte unsigned in lowercase:
        // byte -1 becomes ff and byte 10 becomes 0a, so a 16-byte digest yields a 32-character
        // string.
        Formatter formatter = new Formatter(result);

        for (byte b : fileDigest)
        {
            formatter.format("%02x", b);
        }

        String tempFileHash = result.toString();
        formatter.close();

        // If we are a stage folio, we want to continue anyway.
        // If we are not a stage folio, we want to throw PartDownloadException
        if (!_part.getFolio().isStage())
        {
            // Stage folios skip this comparison. For others, a mismatch is reported, the temp file
            // is deleted so the next run starts from zero, and INVALID_MD5 is thrown.
            if(!tempFileHash.equals(_part.getMd5()))
            {
				_loggingService.createLogBuilder().setIssueId(_part.getFolio().getId())
						.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
						.setClientEventErrorType(LoggingService.ClientEventErrorType.VALIDATE)
                        .setArticleId(_part.getId())
						.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.MD5_MISMATCH)
						.send();
                try
                {
                    _part.getTempFile(_key).delete();
                }
                catch (IOException ex){}
                throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5,
                        "MD5 check failed for " + _part.getId());
            }
        }
    }

    /**
     * Fetches the article manifest into the part's root as Folio.xml. If the response marks the
     * article instant-viewable, it post-processes and parses the manifest and downloads the
     * table-of-contents thumbnail and every portrait and landscape browse thumbnail it names. It
     * returns true after marking the part ready to be parsed, and false when the article is not
     * instant-viewable.
     */
    private boolean doInstantViewing() throws Throwable
    {
        boolean success = false;

        File root = getPart().getRoot();
        String manifestLocalPath = root.getAbsolutePath() + File.separator + "Folio.xml";
        File folioXmlFile = null;
        String articleDpsId = getPart().getServerId();
        String articleVersion = String.valueOf(getPart().getCurrentServerVersion());
        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "**Low Res download article = %s", articleDpsId);
        try
        {
            // The response says whether the article is instant-viewable and supplies the asset
            // base that tile downloads are resolved against.
            ContentProviderLocationReponse contentProviderLocationReponse = _instantViewingUtils.downloadManifest(articleDpsId, articleVersion, manifestLocalPath);
            if (contentProviderLocationReponse.getInstantViewable())
            {
                folioXmlFile = new File(manifestLocalPath);
                InputStream stream = _streamFactory.createFileInputStream(folioXmlFile);
                boolean isRightBound = getPart().getFolio().isRightBinding();
                ArticleDescriptor manifest;
                try
                {
                    // The manifest file is post-processed on disk before it is parsed; the stream
                    // opened above is closed in finally even if either step throws.
                    _articleCacheUtilities.postProcessManifestFile(folioXmlFile, root, isRightBound);
                    manifest = _folioXmlReader.readArticleFolioXml(stream, root, isRightBound);
                }
                finally
                {
                    stream.close();
                }

                // fetch tile assets for articles tocView
                if (manifest.tocThumbnail != null)
                {
                    Uri tileUri = Uri.parse(manifest.tocThumbnail);
                    String relativeName = null;
                    // The root path plus a slash is removed to get the asset's relative name: with
                    // root /data/r, the thumbnail /data/r/img/t.png splits into "" and img/t.png,
                    // giving img/t.png; a path outside the root leaves relativeName null.
                    String[] tilePath = manifest.tocThumbnail.split(getPart().getRoot().getAbsolutePath()+ "/");
                    if (tilePath.length > 1) {
                        relativeName = tilePath[1];
                    }

                    // The asset is fetched only when both the asset base and the relative name are
                    // known; otherwise this thumbnail is skipped without error.
                    if (contentProviderLocationReponse.getAssetBase() != null && relativeName != null)
                    {
                        _instantViewingUtils.partDownloadAsset(tileUri.getPath(), contentProviderLocationReponse.getAssetBase(), relativeName);
                    }
                }

                // fetch tile assets for articles browseView
                if (manifest.portraitTiles != null)
                {
                    for (Tile tile : manifest.portraitTiles)
                    {
                        // Polled before each tile, so a cancel or pause stops asset fetching
                        // between downloads.
                        checkForInterruption();
                        if (tile.browseThumbnail != null && tile.browseThumbnail.uri != null)
                        {
                            String tilePathUri = tile.browseThumbnail.uri.getPath();
                            String relativeName = null;
                            String[] tilePath = tilePathUri.split(getPart().getRoot().getAbsolutePath()+ "/");
                            if (tilePath.length > 1)
                            {
                                relativeName = tilePath[1];
                            }

                            if (contentProviderLocationReponse.getAssetBase() != null && relativeName != null)
                            {
                                _instantViewingUtils.partDownloadAsset(tilePathUri, contentProviderLocationReponse.getAssetBase(), relativeName);
                            }
                        }
                    }
                }
                if (manifest.landscapeTiles != null)
                {
                    for (Tile tile : manifest.landscapeTiles)
                    {
                        checkForInterruption();
                        if (tile.browseThumbnail != null && tile.browseThumbnail.uri != null)
                        {
                            String tilePathUri = tile.browseThumbnail.uri.getPath();
                            String relativeName = null;
                            String[] tilePath = tilePathUri.split(getPart().getRoot().getAbsolutePath()+ "/");
                            if (tilePath.length > 1)
                            {
                                relativeName = tilePath[1];
                            }

                            if (contentProviderLocationReponse.getAssetBase() != null && relativeName != null)
                            {
                                _instantViewingUtils.partDownloadAsset(tilePathUri, contentProviderLocationReponse.getAssetBase(), relativeName);
                            }
                        }
                    }
                }
                // Reached only after the manifest and every requested asset succeeded.
                getPart().setReadyToBeParsed(true);
                success = true;
            }
        }
        catch (Throwable t)
        {
            // Any failure clears the ready flag and the installed version and deletes a partial
            // manifest before rethrowing, so doWork does not fall back to progressive download on
            // errors.
            DpsLog.e(DpsLogCategory.INSTANTVIEWING, t, "Instant viewing part download failure. Article = %s", _part.getServerId());
            getPart().setReadyToBeParsed(false);
            _part.setInstalledVersion(_key, -1);
            if(folioXmlFile == null)
            {
                folioXmlFile = new File(manifestLocalPath);
            }

            if(folioXmlFile.exists())
            {
                folioXmlFile.delete();
            }
            throw t;
        }
        return success;
    }

    /**
     * Unzips the temp file into the part's root folder entry by entry, checking for interruption
     * before each entry, after opening each output file, and after each written chunk. The finally
     * block closes any open stream and raises extracted progress to the total.
     */
    private void extract()
            throws PartDownloadException,InterruptedException
    {
        ZipInputStream streamZip = null;
        OutputStream streamToFile = null;
        StreamFactory.MonitoredInputStream streamFromFile = null;

        try
        {
            // The zip stream reads through a monitored file stream with a 10240-byte buffer over
            // the temp file.
            streamFromFile = _streamFactory.createMonitoredFileInputStream(_part.getTempFile(_key), 10240);
            streamZip = _streamFactory.createZipInputStream(streamFromFile);

            ZipEntry zipEntry;
            while ((zipEntry = streamZip.getNextEntry()) != null)
            {
                String zipEntryName = zipEntry.getName();

                boolean isFolioXml = zipEntryName.equalsIgnoreCase("Folio.xml");

                // May be canceled
                checkForInterruption();

                // The entry name is appended to the root path as given, so names containing .. or
                // absolute segments must be caught by the check below.
                File file = _fileUtils.createFile(_part.getRoot().getAbsolutePath() +

                                (File.separator + zipEntryName));

                // Example: with root /data/r, the entry ../x resolves to /data/x, which is outside
                // /data/r/, so extraction stops with EXTRACTION_EXCEPTION.
                if (!isInsideFolder(file, _part.getRoot()))
                {
                    throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION,
                            "Entry " + zipEntryName + " of " + _part + " lies outside of its folder");
                }

                // Is our zip entry a directory?
                if (!zipEntry.isDirectory())
                {
                    // Parent folders are created for nested entries, and any existing file is
                    // deleted so the new content replaces it instead of mixing with it.
                    file.getParentFile().mkdirs();

                    // Delete any existing file before we replace it
                    file.delete();

                    try
                    {
                        streamToFile = _streamFactory.createFileOutputStream(file, false, 10240);
                    }
                    catch (IOException e)
                    {
						_loggingService.createLogBuilder().setIssueId(_part.getFolio().getId())
								.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
								.setClientEventErrorType(LoggingService.ClientEventErrorType.EXTRACTION)
								.setArticleId(_part.getId())
                                .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                                .send();
                        throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                                "Problem writing " + _part + " to SD storage location.", e);
                    }

                    checkForInterruption();

                    int bytesRead;
                    byte[] buffer = new byte[10240];

                    while ((bytesRead = streamZip.read(buffer)) != -1)
                    {
                        try
                        {
                            streamToFile.write(buffer, 0, bytesRead);
                        }
                        catch (IOException e)
                        {
							_loggingService.createLogBuilder().setIssueId(_part.getFolio().getId())
									.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
									.setClientEventErrorType(LoggingService.ClientEventErrorType.EXTRACTION)
									.setArticleId(_part.getId())
                                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                                    .send();
                            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                                    "There was a problem writing " + _part + " to SD storage.", e);
                        }

                        checkForInterruption();
                    }

                    // Folio.xml is closed at once and its reference cleared, with close errors
                    // ignored; other entries are closed just below, where a close error reaches
                    // the IOException handler.
                    if(isFolioXml)
                    {
                        try
                        {
                            streamToFile.close();
                            streamToFile = null;
                        }
                        catch(IOException e)
                        {
                        }
                    }

                    if(streamToFile != null)
                    {
                        streamToFile.close();
                    }
                }
                else if(!file.exists())
                {
                    // Directory entries only create the folder when it is missing.
                    file.mkdirs();
                }

                streamZip.closeEntry();
            }
            // Closing and clearing the zip and file streams on success keeps the finally block
            // from closing them again.
            streamZip.close();
            streamZip = null;
            streamFromFile.close();
            streamFromFile = null;
        }
        catch (ZipException e)
        {
			// ZipException is a subclass of IOException, so it must be caught first to be reported
			// as an unpacking failure rather than a file-system error.
			_loggingService.createLogBuilder().setIssueId(_part.getFolio().getId())
					.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
					.setClientEventErrorType(LoggingService.ClientEventErrorType.EXTRACTION)
					.setArticleId(_part.getId())
					.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ARCHIVE_UNPACKING_FAILED)
					.send();
            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION,
                    "There was a problem extracting " + _part, e);
        }
        catch (IOException e)
        {
			LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
			payload.message = e.getMessage();
			_loggingService.createLogBuilder().setIssueId(_part.getFolio().getId())
					.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
					.setClientEventErrorType(LoggingService.ClientEventErrorType.EXTRACTION)
                    .setArticleId(_part.getId())
					.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ARCHIVE_UNPACKING_FAILED)
					.send();
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                    "There was a problem extracting " + _part, e);
        }
        finally
        {
            if (streamZip != null)
            {
                try
                {
                streamZip.close();
                }catch(IOException ex){}
            }
            if (streamToFile != null)
            {
                try
                {
                streamToFile.close();
                }catch(IOException ex){}
            }
            if (streamFromFile != null)
            {
                try
                {
                streamFromFile.close();
                }
                catch(IOException ex){}
            }

            // Raises extracted progress to the total on every exit, including failures and
            // interruptions.
            if (getProgress()._bytesExtracted < getProgress()._totalBytes)
            {
                updateProgress(getProgress().update(null, null, getProgress()._totalBytes));
            }
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, to decide whether file is the
     * folder itself or somewhere below it.
     */
    private static boolean isInsideFolder(File file, File folder)
            throws IOException
    {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling with a shared prefix from matching: /data/rootX
        // does not start with /data/root/.
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.equals(folderPath) || filePath.startsWith(prefix);
    }

    private void deleteTempFiles()
    {
        try
        {
            // getTempFile declares IOException; a failure here is only logged, so cleanup never
            // throws.
            _part.getTempFile(_key).delete();
        }
        catch (IOException e)
        {
			DpsLog.e(DpsLogCategory.DOWNLOAD, e);
        }
    }

    /**
     * Seeds Progress from the temp file's length, so a resumed download reports the bytes already
     * on disk while validation and extraction restart at 0. If getTempFile throws, no Progress is
     * set.
     */
    private void resetProgress()
    {
        File tempFile = null;
        try
        {
            tempFile = _part.getTempFile(_key);
        }
        catch(IOException ex)
        {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "There was a problem reading the temp progress file for this foliodownload: [%s]", this, ex);
        }

        if (tempFile != null)
        {
            Progress progress = new Progress(_part);
            progress._bytesDownloaded = tempFile.length();
            progress._bytesValidated = 0l;
            progress._bytesExtracted = 0l;

            setProgress(progress);
        }
    }

    // ************************************************************************
    // Nested progress class
    // ************************************************************************

    public static class Progress
    {
        /**
         * Expected size of the part, taken from the content's download size; it is the target each
         * phase is raised to.
         */
        protected long _totalBytes;
        protected long _bytesDownloaded = 0l;
        protected long _bytesValidated = 0l;
        protected long _bytesExtracted = 0l;
        protected Content<?> _content;

        public Progress(Content<?> content)
        {
            _totalBytes = content.getDownloadSize();
            _content = content;
        }
        
        protected Progress(long totalBytes, Content<?> content)
        {
            _totalBytes = totalBytes;
            _content = content;
        }

        public Content<?> getContent()
        {
            return _content;
        }

        public long getTotalBytes()
        {
            return _totalBytes;
        }

        public long getBytesDownloaded()
        {
            return _bytesDownloaded;
        }

        public long getBytesValidated()
        {
            return _bytesValidated;
        }

        public long getBytesExtracted()
        {
            return _bytesExtracted;
        }

        /**
         * True once extraction has reached the total; updateProgress uses this to let the last
         * update through the throttle.
         */
        public boolean isFinal()
        {
            return _totalBytes == _bytesExtracted;
        }

        /**
         * A null argument keeps that counter as it is: update(500L, null, null) changes only the
         * downloaded count. The same object is returned so calls can be chained into
         * updateProgress.
         */
        public Progress update(Long bytesDownloaded, Long bytesValidated, Long bytesExtracted)
        {
            _bytesDownloaded = (bytesDownloaded != null ? bytesDownloaded : _bytesDownloaded);
            _bytesValidated = (bytesValidated != null ? bytesValidated : _bytesValidated);
            _bytesExtracted = (bytesExtracted != null ? bytesExtracted : _bytesExtracted);

            return this;
        }

        /**
         * The copy takes its total from the content's download size again rather than from
         * _totalBytes, then copies the three counters.
         */
        public Progress clone()
        {
            Progress progress = new Progress(_content);
            progress._bytesDownloaded = _bytesDownloaded;
            progress._bytesValidated = _bytesValidated;
            progress._bytesExtracted = _bytesExtracted;

            return progress;
        }
    }
}
