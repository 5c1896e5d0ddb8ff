/*
 * Operation that parses an article's Folio.xml manifest and applies the resulting descriptor to
 * that article. doWork builds the manifest path under the article root, opens it through the
 * stream factory, and reads it with the binding-side flag. It then updates the article with the
 * descriptor under this operation's key. A missing manifest or a parse error is logged as a client
 * event and rethrown, so the operation ends in failure.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioReaderException;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader;
import com.solvilia.dpstips.native_.logging.LoggingService;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class ArticleParse extends Operation<Void> {
    @Inject FolioXmlReader _folioXmlReader;
    @Inject StreamFactory _streamFactory;
    @Inject FileUtils _fileUtils;
    @Inject PersistenceManager _persistenceManager;
    @Inject LoggingService _loggingService;

    private Article _article;
    /**
     * Passed to the XML reader to say whether the article uses right-side binding.
     */
    boolean _isRightBinding = false;

    public ArticleParse(final Article article, final boolean rightBinding) {
        super(true);
        this._article = article;
        this._isRightBinding = rightBinding;
    }

    /**
     * Registers with the article only now, once the operation has its id.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_article);
    }

    @Override
    public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable {
        // Only FileNotFoundException and FolioReaderException are logged here; any other throwable
        // propagates unlogged.
        try {
            File articleFolder = this._article.getRoot();
            // For a root of "/data/a1" this resolves to "/data/a1/Folio.xml".
            File manifestFile = _fileUtils.createFile(articleFolder.getAbsolutePath() + File.separatorChar + "Folio.xml");
            InputStream inputStream = null;
            inputStream = _streamFactory.createFileInputStream(manifestFile);
            ArticleDescriptor articleDescriptor = _folioXmlReader.readArticleFolioXml(inputStream, articleFolder, this._isRightBinding);
            // _key is inherited from Operation and identifies this operation to the article's
            // update.
            _article.updateWith(_key, articleDescriptor);
        } catch (FileNotFoundException e) {
            // Reports the missing manifest with the folio id as issue id, the article id, and
            // error type MISSING_DATA.
            this._loggingService.createLogBuilder().setIssueId(this._article.getFolio().getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.MISSING_DATA)
                    .setArticleId(this._article.getId())
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE).send();

            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", new Object[] {null});
            // Rethrown so the operation records the failure rather than completing normally.
            throw e;
        } catch (FolioReaderException e) {
            // The same report as above, but with error type XML_PARSE to distinguish malformed
            // manifests from absent ones.
            this._loggingService.createLogBuilder().setIssueId(this._article.getFolio().getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
                    .setArticleId(this._article.getId())
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE).send();

            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
            throw e;
        }
    }
}
