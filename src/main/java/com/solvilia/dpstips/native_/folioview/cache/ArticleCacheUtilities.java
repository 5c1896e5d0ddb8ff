/*
 * Stores an article's parsed folio manifest as a JSON file, META-INF/ArticleData.json under the
 * manifest's parent folder, and reads it back into an ArticleDescriptor. postProcessManifestFile
 * drives cacheArticleData, which parses the manifest with FolioXmlReader and writes ids, target
 * dimensions, flags and each orientation's tiles and assets through buildJsonForLayout and
 * buildJsonForAsset. readCachedArticleData reverses this with parseJsonTiles, parseJsonAsset and
 * parseJsonBounds, and returns null when the file is absent, unreadable or of another cache
 * version. Both public methods rely on the injected FileUtils and StreamFactory fields, so
 * injection must finish before either is called.
 */
package com.solvilia.dpstips.native_.folioview.cache;

import android.graphics.Rect;
import android.net.Uri;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Asset;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.HtmlAsset;
import com.solvilia.dpstips.native_.foliomodel.LayoutType;
import com.solvilia.dpstips.native_.foliomodel.PdfAsset;
import com.solvilia.dpstips.native_.foliomodel.RasterAsset;
import com.solvilia.dpstips.native_.foliomodel.TargetDimension;
import com.solvilia.dpstips.native_.foliomodel.Tile;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioReaderException;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader;
import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.UriUtils;
import com.solvilia.dpstips.native_.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ArticleCacheUtilities {

    private static final String ARTICLE_DATA_FILENAME = "ArticleData.json";
    private static final String META_INF_FOLDER = "META-INF";
    private static final String CACHE_FORMAT = "cacheVersion";
    /**
     * Written under the "cacheVersion" key; readCachedArticleData ignores any file whose stored
     * value differs from this one.
     */
    private static final int CACHE_VERSION = 1;
    private static final String CACHED_ARTICLE_DATA_ID = "id";
    private static final String WIDE_TARGET_DIMENSION = "wide";
    private static final String NARROW_TARGET_DIMENSION = "narrow";
    private static final String ENABLE_ZOOMING = "enableZooming";
    private static final String ALWAYS_DISPLAY_OVERLAYS = "alwaysDisplayOverlays";
    private static final String PORTRAIT_LAYOUT = "portraitLayout";
    private static final String LANDSCAPE_LAYOUT = "landscapeLayout";
    private static final String LAYOUT_POLICY = "layoutPolicy";
    private static final String SMOOTHSCROLLING = "smoothscrolling";
    private static final String TILES = "tiles";
    private static final String TILE_X = "x";
    private static final String TILE_Y = "y";
    /**
     * TILE_WIDTH and ASSET_WIDTH share the key "width" without clashing, because tile bounds and
     * asset sizes live in separate JSON objects, the asset nested under "content" or "browse".
     */
    private static final String TILE_WIDTH = "width";
    private static final String TILE_HEIGHT = "height";
    private static final String BROWSE_THUMBNAIL = "browse";
    private static final String CONTENT = "content";
    private static final String ASSET_FORMAT = "format";
    private static final String ASSET_URI = "uri";
    private static final String ASSET_WIDTH = "width";
    private static final String ASSET_HEIGHT = "height";
    private static final String ASSET_PAGE_INDEX = "page";

    /**
     * Package-visible so the generated inject adapter can assign them; they stay null until
     * injection runs.
     */
    @Inject FileUtils _fileUtils;
    @Inject StreamFactory _streamFactory;

    @Inject
    public ArticleCacheUtilities()
    {
    }

    /**
     * Rebuilds the cache from scratch: an existing file is deleted first, so an old version never
     * outlives a new parse. IO, folio parsing and JSON failures are only logged, and the finally
     * block removes any partial file. An IllegalArgumentException for an unsupported asset type is
     * not caught here and reaches the caller, though the finally block still removes the file.
     */
    public void postProcessManifestFile(File manifestFile, File extractionFolder, boolean isProductionBuild) {

        File metaInfFolder = _fileUtils.appendPathToFile(manifestFile.getParentFile(), META_INF_FOLDER);
        File articleDataFile = _fileUtils.appendPathToFile(metaInfFolder, ARTICLE_DATA_FILENAME);

        boolean cached = false;
        try {
            metaInfFolder.mkdirs();
            if (articleDataFile.exists()) {
                articleDataFile.delete();
            }

            cacheArticleData(manifestFile, articleDataFile, _streamFactory, extractionFolder, isProductionBuild);
            // Set only after cacheArticleData returns, which includes closing the output stream,
            // so a failed close also counts as a failed cache.
            cached = true;

        } catch (IOException ex) {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, ex);
        } catch (FolioReaderException ex) {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, ex);
        } catch (JSONException ex) {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, ex);
        } finally {
            // Remove a partially written cache file if caching failed
            if (!cached && articleDataFile.exists()) {
                articleDataFile.delete();
            }
        }
    }

    /**
     * Looks in folioExtractionFolder/META-INF, so it finds the file written by
     * postProcessManifestFile only when this folder is the manifest's parent. Returns null on a
     * missing file, an oversized file, a short read, a version mismatch or any exception, which is
     * logged.
     */
    public ArticleDescriptor readCachedArticleData(File folioExtractionFolder) {

        File metaInfFolder = _fileUtils.appendPathToFile(folioExtractionFolder, META_INF_FOLDER);
        File articleDataFile = _fileUtils.appendPathToFile(metaInfFolder, ARTICLE_DATA_FILENAME);

        if (articleDataFile.exists()) {
            InputStream input = null;
            try {
                final long fileSize = articleDataFile.length();
                // Keeps the int cast for the buffer size from overflowing; a file of 3,000,000,000
                // bytes skips parsing and yields null.
                if (fileSize < Integer.MAX_VALUE) {

                    input = _streamFactory.createFileInputStream(articleDataFile);

                    // Read the entire thing directly into memory and parse it.
                    byte[] fileBytes = new byte[(int) fileSize];
                    // A single read call must fill the whole buffer; a shorter read throws and
                    // ends in null. An empty file reads 0 bytes and passes this check, but parsing
                    // the empty string then throws, so it also yields null.
                    if (input.read(fileBytes) != fileSize) {
                        throw new IOException("Failed to read entire file");
                    }
                    String fileString = new String(fileBytes, "UTF-8");
                    JSONObject json = new JSONObject(fileString);

                    // optInt gives 0 for a missing or non-numeric key, so a file without a version
                    // is rejected too.
                    if (json.optInt(CACHE_FORMAT) != CACHE_VERSION) {
                        // Unsupported version, ignore the cached data
                        return null;
                    }

                    ArticleDescriptor article = new ArticleDescriptor();

                    article.id = json.getString(CACHED_ARTICLE_DATA_ID);
                    // getInt throws on a missing dimension, so the whole read returns null, unlike
                    // the optional flags below.
                    article.targetDimensions = new TargetDimension(json.getInt(WIDE_TARGET_DIMENSION), json.getInt(NARROW_TARGET_DIMENSION));
                    article.enableZooming = json.optBoolean(ENABLE_ZOOMING);
                    // Defaults to true when absent, while enableZooming defaults to false.
                    article.alwaysDisplayOverlays = json.optBoolean(ALWAYS_DISPLAY_OVERLAYS, true);

                    JSONObject portraitLayout = json.optJSONObject(PORTRAIT_LAYOUT);
                    if (portraitLayout != null) {
                        article.isPortraitSmoothscrolling = portraitLayout.optBoolean(SMOOTHSCROLLING);
                        // optString returns an empty string, not null, when the key is absent, so
                        // LayoutType.fromString is reached even then.
                        String layoutPolicy = portraitLayout.optString(LAYOUT_POLICY);
                        if (layoutPolicy != null) {
                            article.portraitLayoutPolicy = LayoutType.fromString(layoutPolicy);
                        }
                        // getJSONArray throws if "tiles" is missing; the writer always adds it to
                        // each layout object. Layouts are written only for non-empty tile lists,
                        // so a missing layout leaves the descriptor's tile fields as
                        // ArticleDescriptor sets them.
                        article.portraitTiles = parseJsonTiles(portraitLayout.getJSONArray(TILES));
                    }

                    JSONObject landscapeLayout = json.optJSONObject(LANDSCAPE_LAYOUT);
                    if (landscapeLayout != null) {
                        article.isLandscapeSmoothscrolling = landscapeLayout.optBoolean(SMOOTHSCROLLING);
                        String layoutPolicy = landscapeLayout.optString(LAYOUT_POLICY);
                        if (layoutPolicy != null) {
                            article.landscapeLayoutPolicy = LayoutType.fromString(layoutPolicy);
                        }
                        article.landscapeTiles = parseJsonTiles(landscapeLayout.getJSONArray(TILES));
                    }

                    return article;

                }
            } catch (Exception ex) {
                // Catches every exception, including the IllegalArgumentException parseJsonAsset
                // throws for an unknown format, so callers only ever see null.
                DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, ex);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    }
                    catch (Exception ignored) {}
                }
            }
        }

        return null;
    }

    /**
     * Parses the manifest and builds the whole JSON before opening the output, so a parse or JSON
     * failure never creates the file. Opening with append false overwrites any content. Close
     * failures on the input are swallowed, while those on the output propagate, so
     * postProcessManifestFile treats an unflushed file as failed.
     */
    private static void cacheArticleData(File manifestFile, File articleDataFile, StreamFactory streamFactory, File extractFolder, boolean isProductionBuild) throws FolioReaderException, JSONException, IOException {

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {

            inputStream = streamFactory.createFileInputStream(manifestFile);
            FolioXmlReader reader = new FolioXmlReader();
            ArticleDescriptor article = reader.readArticleFolioXml(inputStream, extractFolder, isProductionBuild);

            JSONObject json = new JSONObject();

            json.put(CACHE_FORMAT, CACHE_VERSION);
            json.put(CACHED_ARTICLE_DATA_ID, article.id);
            json.put(WIDE_TARGET_DIMENSION, article.targetDimensions.wideDimension);
            json.put(NARROW_TARGET_DIMENSION, article.targetDimensions.narrowDimension);
            // The booleans are autoboxed and never null, so putOpt always writes both flags.
            json.putOpt(ENABLE_ZOOMING, article.enableZooming);
            json.putOpt(ALWAYS_DISPLAY_OVERLAYS, article.alwaysDisplayOverlays);

            if (article.portraitTiles != null && !article.portraitTiles.isEmpty()) {
                json.put(PORTRAIT_LAYOUT, buildJsonForLayout(article.portraitTiles, article.portraitLayoutPolicy, article.isPortraitSmoothscrolling));
            }

            if (article.landscapeTiles != null && !article.landscapeTiles.isEmpty()) {
                json.put(LANDSCAPE_LAYOUT, buildJsonForLayout(article.landscapeTiles, article.landscapeLayoutPolicy, article.isLandscapeSmoothscrolling));
            }

            // Encoded as UTF-8 to match the decoding in readCachedArticleData.
            byte[] bytes = json.toString().getBytes("UTF-8");
            outputStream = streamFactory.createFileOutputStream(articleDataFile, false);
            outputStream.write(bytes);

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * layoutPolicy must be non-null because toString is called on it. Each tile's Rect is stored
     * as origin and size: bounds (10, 20, 110, 70) become x 10, y 20, width 100, height 50.
     */
    private static JSONObject buildJsonForLayout(List<Tile> tiles, LayoutType layoutPolicy, boolean isSmoothscrolling) throws JSONException {

        JSONObject json = new JSONObject();

        json.put(LAYOUT_POLICY, layoutPolicy.toString());
        json.put(SMOOTHSCROLLING, isSmoothscrolling);

        JSONArray jsonTiles = new JSONArray();
        for (Tile tile : tiles) {
            JSONObject jsonTile = new JSONObject();
            jsonTile.put(TILE_X, tile.bounds.left);
            jsonTile.put(TILE_Y, tile.bounds.top);
            jsonTile.put(TILE_WIDTH, tile.bounds.width());
            jsonTile.put(TILE_HEIGHT, tile.bounds.height());
            // putOpt skips null values, so a tile without content or thumbnail has no key, and the
            // reader's optJSONObject then yields a null asset.
            jsonTile.putOpt(CONTENT, buildJsonForAsset(tile.content));
            jsonTile.putOpt(BROWSE_THUMBNAIL, buildJsonForAsset(tile.browseThumbnail));
            jsonTiles.put(jsonTile);
        }

        json.put(TILES, jsonTiles);

        return json;
    }

    /**
     * Returns null for a null asset. Each supported subtype gets a format tag, plus a page index
     * for PDF, and any other subtype throws IllegalArgumentException.
     */
    private static JSONObject buildJsonForAsset(Asset asset) throws JSONException {

        JSONObject json = null;

        if (asset != null) {
            json = new JSONObject();
            json.put(ASSET_URI, asset.uri.toString());
            if (asset instanceof PdfAsset) {
                json.put(ASSET_FORMAT, "pdf");
                json.put(ASSET_PAGE_INDEX, ((PdfAsset) asset).pageIndex);
            } else if (asset instanceof RasterAsset) {
                json.put(ASSET_FORMAT, "raster");
            } else if (asset instanceof HtmlAsset) {
                json.put(ASSET_FORMAT, "html");
            } else {
                throw new IllegalArgumentException("Unsupported format for cached article data");
            }
            // Size is optional here, but the reader always builds a Dimension, so a null size
            // returns as 0 by 0.
            if (asset.size != null) {
                json.put(ASSET_WIDTH, asset.size.width);
                json.put(ASSET_HEIGHT, asset.size.height);
            }
        }

        return json;
    }

    /**
     * Tile indices come from array positions, so order in the file decides each tile's index. A
     * null array yields null, though the caller passes getJSONArray, which throws rather than
     * returning null.
     */
    private static List<Tile> parseJsonTiles(JSONArray jsonTileList) throws JSONException {

        List<Tile> tiles = null;
        if (jsonTileList != null) {
            tiles = new ArrayList<Tile>();

            final int count = jsonTileList.length();
            for (int i = 0; i < count; ++i) {
                JSONObject jsonTile = jsonTileList.getJSONObject(i);
                Rect tileBounds = parseJsonBounds(jsonTile);
                Asset contentAsset = parseJsonAsset(jsonTile.optJSONObject(CONTENT));
                Asset browseAsset = parseJsonAsset(jsonTile.optJSONObject(BROWSE_THUMBNAIL));
                tiles.add(new Tile(i, contentAsset, tileBounds, browseAsset, null));
            }
        }

        return tiles;
    }

    private static Asset parseJsonAsset(JSONObject jsonAsset) throws JSONException {

        Asset asset = null;

        if (jsonAsset != null) {
            Uri uri = UriUtils.stringToAndroidUri(jsonAsset.getString(ASSET_URI));
            String format = jsonAsset.getString(ASSET_FORMAT);
            // Missing width or height default to 0.
            Dimension assetSize = new Dimension(jsonAsset.optInt(ASSET_WIDTH), jsonAsset.optInt(ASSET_HEIGHT));

            if (format.equals("pdf")) {
                // A missing page index defaults to 0, the first page.
                asset = new PdfAsset(uri, jsonAsset.optInt(ASSET_PAGE_INDEX), assetSize);
            } else if (format.equals("raster")) {
                asset = new RasterAsset(uri, assetSize);
            } else if (format.equals("html")) {
                asset = new HtmlAsset(uri, assetSize);
            } else {
                throw new IllegalArgumentException("Unsupported format in cached article data");
            }
        }

        return asset;
    }

    /**
     * Inverse of the tile encoding in buildJsonForLayout: right and bottom are rebuilt from origin
     * plus size, so x 10 and width 100 give right 110. Missing keys fall back to the empty Rect's
     * values, all 0.
     */
    private static Rect parseJsonBounds(JSONObject jsonRect) {

        Rect rect = new Rect();

        rect.left = jsonRect.optInt(TILE_X, rect.left);
        rect.top = jsonRect.optInt(TILE_Y, rect.top);
        rect.right = rect.left + jsonRect.optInt(TILE_WIDTH, rect.width());
        rect.bottom = rect.top + jsonRect.optInt(TILE_HEIGHT, rect.height());

        return rect;
    }
}
