package com.solvilia.dpstips.native_.instantviewing;

import android.net.Uri;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.HttpUtils;
import com.solvilia.dpstips.native_.utils.UriUtils;
import com.solvilia.dpstips.native_.utils.factories.StreamFactory;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Client of the exploded-content service, which serves the files of an article one by one so
 * that it can be read before its part has downloaded ("instant viewing").
 *
 * Protocol: GET {Endpoints/ExplodedContentService}/articles/{serverId}/{version} answers JSON
 * {"instantViewable": true|false, "folioLocation": "<URL of the article's Folio.xml>"}; every
 * other file of the article is served at the URL of its path relative to the article root, under
 * the directory of folioLocation (the asset base).
 *
 * When an article's manifest is downloaded into its local root, the asset base is written next to
 * it in a {@value #ASSET_BASE_FILE_NAME} file, so that any later request for a missing local file
 * under that root can be mapped to its URL, also after a restart.
 */
@Singleton
public class InstantViewingUtils {

    static final String ASSET_BASE_FILE_NAME = ".assetbase";

    private final SettingsService _settingsService;
    private final HttpUtils _httpUtils;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;

    /**
     * Asset base by local article root path, for the roots seen in this process.
     */
    private final Map<String, String> _assetBaseByRoot = new ConcurrentHashMap<String, String>();

    @Inject
    public InstantViewingUtils(SettingsService settingsService, HttpUtils httpUtils, FileUtils fileUtils,
                               StreamFactory streamFactory) {
        _settingsService = settingsService;
        _httpUtils = httpUtils;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
    }

    /**
     * Asks the service whether the article can be viewed instantly and where it is. When it can and
     * a local path is given, the article's Folio.xml is downloaded to that path. With no service
     * configured the article is not instant viewable.
     *
     * @param articleServerId the article's id on the server
     * @param version         the article's server version
     * @param localPath       where to store Folio.xml, or null to only ask
     * @throws IOException if the service cannot be reached or answers badly
     */
    public ContentProviderLocationReponse downloadManifest(String articleServerId, String version, String localPath)
            throws IOException {
        ContentProviderLocationReponse response = new ContentProviderLocationReponse();
        String serviceUrl = _settingsService.getString("Endpoints/ExplodedContentService");
        if (Strings.isNullOrEmpty(serviceUrl) || articleServerId == null) {
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "No exploded content service; %s is not instant viewable", articleServerId);
            return response;
        }

        String url = UriUtils.combinePathParts(serviceUrl, "/articles/" + Uri.encode(articleServerId) + "/"
                + Uri.encode(Strings.nullToEmpty(version)));
        String body = new String(get(url), Charsets.UTF_8);
        String folioLocation;
        try {
            JSONObject json = new JSONObject(body);
            response.setInstantViewable(json.optBoolean("instantViewable", false));
            folioLocation = json.isNull("folioLocation") ? null : json.optString("folioLocation", null);
        } catch (JSONException e) {
            throw new IOException("Bad exploded content response for " + articleServerId, e);
        }
        if (Strings.isNullOrEmpty(folioLocation)) {
            response.setInstantViewable(false);
            return response;
        }
        response.setFolioLocation(folioLocation);

        if (localPath != null && response.getInstantViewable()) {
            File manifestFile = _fileUtils.createFile(localPath);
            download(folioLocation, manifestFile);
            rememberAssetBase(manifestFile.getParentFile(), response.getAssetBase());
        }
        return response;
    }

    /**
     * Downloads one file of an article to a local path.
     *
     * @param localFilePath where to store it
     * @param assetBase     the article's asset base
     * @param relativeName  its path relative to the article root
     */
    public void partDownloadAsset(String localFilePath, String assetBase, String relativeName) throws IOException {
        download(assetUrl(assetBase, relativeName), _fileUtils.createFile(localFilePath));
    }

    /**
     * Downloads a missing file of an instant viewable folio.
     *
     * @return the bytes downloaded, 0 when the file is already there, negative on failure
     */
    public long backgroundDownloadAsset(Folio folio, String localFilePath) {
        if (localFilePath == null) {
            return -1;
        }
        File file = _fileUtils.createFile(localFilePath);
        if (file.exists()) {
            return 0;
        }
        String url = getRemoteUrl(file);
        if (url == null) {
            DpsLog.w(DpsLogCategory.INSTANTVIEWING, "No asset base known for %s of %s", localFilePath, folio);
            return -1;
        }
        try {
            return download(url, file);
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.INSTANTVIEWING, e, "Background download of %s failed", url);
            return -1;
        }
    }

    /**
     * Downloads a missing raster file now, keeping it on disk for later reads.
     *
     * @return its bytes, or null on failure
     */
    public byte[] onDemandDownloadRasterAsset(String localFilePath) {
        if (localFilePath == null) {
            return null;
        }
        File file = _fileUtils.createFile(localFilePath);
        try {
            if (!file.exists()) {
                String url = getRemoteUrl(file);
                if (url == null) {
                    DpsLog.w(DpsLogCategory.INSTANTVIEWING, "No asset base known for %s", localFilePath);
                    return null;
                }
                download(url, file);
            }
            InputStream in = _streamFactory.createFileInputStream(file);
            try {
                return ByteStreams.toByteArray(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.INSTANTVIEWING, e, "On demand download of %s failed", localFilePath);
            return null;
        }
    }

    /**
     * The remote URI of a local file that is missing but can be fetched from the service;
     * otherwise the URI itself.
     */
    public Uri getRemoteUriIfNecessary(Uri uri) {
        if (UriUtils.isFileUri(uri) && uri.getPath() != null) {
            File file = _fileUtils.createFile(uri.getPath());
            if (!file.exists()) {
                String url = getRemoteUrl(file);
                if (url != null) {
                    return Uri.parse(url);
                }
            }
        }
        return uri;
    }

    private void rememberAssetBase(File articleRoot, String assetBase) throws IOException {
        if (articleRoot == null || assetBase == null) {
            return;
        }
        _assetBaseByRoot.put(articleRoot.getAbsolutePath(), assetBase);
        _fileUtils.write(assetBase.getBytes(Charsets.UTF_8), _fileUtils.createFile(articleRoot, ASSET_BASE_FILE_NAME));
    }

    /**
     * Finds the article root above the file that has a known asset base, and maps the file to its
     * URL; null when there is none.
     */
    private String getRemoteUrl(File file) {
        StringBuilder relative = new StringBuilder(file.getName());
        File dir = file.getParentFile();
        while (dir != null) {
            String assetBase = _assetBaseByRoot.get(dir.getAbsolutePath());
            if (assetBase == null) {
                File assetBaseFile = new File(dir, ASSET_BASE_FILE_NAME);
                if (assetBaseFile.isFile()) {
                    try {
                        assetBase = _fileUtils.readFirstLine(assetBaseFile, Charsets.UTF_8);
                    } catch (IOException e) {
                        DpsLog.w(DpsLogCategory.INSTANTVIEWING, e, "Unable to read %s", assetBaseFile);
                    }
                    if (assetBase != null) {
                        _assetBaseByRoot.put(dir.getAbsolutePath(), assetBase);
                    }
                }
            }
            if (assetBase != null) {
                return assetUrl(assetBase, relative.toString());
            }
            relative.insert(0, dir.getName() + "/");
            dir = dir.getParentFile();
        }
        return null;
    }

    private static String assetUrl(String assetBase, String relativeName) {
        StringBuilder encoded = new StringBuilder();
        for (String segment : relativeName.split("/")) {
            if (segment.length() > 0) {
                if (encoded.length() > 0) {
                    encoded.append('/');
                }
                encoded.append(Uri.encode(segment));
            }
        }
        return UriUtils.combinePathParts(assetBase, encoded.toString());
    }

    private byte[] get(String url) throws IOException {
        HttpURLConnection connection = _httpUtils.createConnection(url, (List<NameValuePair>) null);
        if (connection == null) {
            throw new IOException("No connection for " + url);
        }
        try {
            int responseCode = connection.getResponseCode();
            if (!HttpUtils.isHttpSuccessful(responseCode)) {
                throw new IOException("HTTP " + responseCode + " from " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                return ByteStreams.toByteArray(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads a URL into a file through a temporary sibling, so a partial file is never left
     * under the final name.
     *
     * @return the bytes written
     */
    private long download(String url, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            _fileUtils.ensureDirExists(parent);
        }
        File partial = new File(file.getPath() + ".part");
        HttpURLConnection connection = _httpUtils.createConnection(url, (List<NameValuePair>) null);
        if (connection == null) {
            throw new IOException("No connection for " + url);
        }
        long bytes;
        try {
            int responseCode = connection.getResponseCode();
            if (!HttpUtils.isHttpSuccessful(responseCode)) {
                throw new IOException("HTTP " + responseCode + " from " + url);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = _streamFactory.createFileOutputStream(partial, false);
                bytes = ByteStreams.copy(in, out);
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
        } finally {
            connection.disconnect();
        }
        if (!partial.renameTo(file)) {
            partial.delete();
            throw new IOException("Unable to move " + partial + " to " + file);
        }
        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Downloaded %s (%d bytes)", url, bytes);
        return bytes;
    }
}
