/*
 * Answers "folioDataService" requests from the JavaScript bridge about the folio currently shown
 * by FolioViewModel. It reports the article count, the current article and page position, and
 * metadata for an article at an offset from the current one. Each reply goes through
 * sendSuccessUpdate or sendErrorUpdate, which nest the result under "update" with a status and the
 * caller's callbackId before passing it to the inherited sendUpdate.
 */
package com.solvilia.dpstips.native_.jsapi;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.LayoutType;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class FolioDataApi extends JsApiService {

    private FolioViewModel _folioViewModel;
    private FolioViewUtils _folioViewUtils;
 	
 	/**
 	 * Each constant's ordinal is sent as "errorCode" (NO_VALID_DATA 0, ARTICLE_NOT_DOWNLOADED 1),
 	 * so reordering the constants changes the codes JavaScript receives.
 	 */
 	private enum FolioDataError {
 		NO_VALID_DATA("Relative index value is not in range"),
 		ARTICLE_NOT_DOWNLOADED("Requested Article is not downloaded");
 		
 		String _errorMessage;
 		private FolioDataError(String errorMessage) {
 			_errorMessage = errorMessage;
 		}
 		
 		@Override
 		public String toString() {
 			return _errorMessage;
 		}
 	}
 	
 	@Inject
 	FolioDataApi(FolioViewModel folioViewModel, FolioViewUtils folioViewUtils) {
 		_folioViewModel = folioViewModel;
 		_folioViewUtils = folioViewUtils;
 	}

    @Override
    public String getName() {
        return "folioDataService";
    }

    @Override
    protected JSONObject getInitJson() {
        // The result is {"path":"folioDataService","update":{...}}. Both article totals are set to
        // the folio's article count, since sections are not told apart. With no current folio,
        // "update" is an empty object, and a JSON failure returns null.
        JSONObject initJson = null;
        try {
            initJson = new JSONObject();
            
            JSONObject initJsonUpdate = new JSONObject();
            initJson.put("path", getName());
            Folio folio = _folioViewModel.getCurrentFolio();
            if(folio != null) {
            	initJsonUpdate.put("totalArticlesInFolio", folio.getArticles().size());
            	initJsonUpdate.put("totalArticlesInSection", folio.getArticles().size());        	
            }
            initJson.put("update", initJsonUpdate);
        }
        catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }
        return initJson;
    }

    @Override
    protected void call(JsApiAction jsApiAction) {
        try {
            String method = jsApiAction.data.getString("method");
            // optInt yields 0 when "callbackId" is absent, so the reply still goes out under id 0.
            // A missing "method" throws and is only logged.
            int callbackId = jsApiAction.data.optInt("callbackId");
            Folio folio = _folioViewModel.getCurrentFolio();
            
            // With no folio loaded, a request gets no reply at all, not even an error.
            if(folio != null) {
	            if(method.equals("getTotalArticlesInSection")) {
	            	JSONObject jsonResp = new JSONObject();
	            	jsonResp.put("totalArticlesInSection", folio.getArticles().size());
	            	sendSuccessUpdate(jsonResp, callbackId);
	            }
	            else if(method.equals("getArticleMetaData")) {
	            	// A missing relativeIndex defaults to 0, which asks about the current article.
	            	sendArticleMetadata(folio, jsApiAction.data.optInt("relativeIndex"), callbackId);
	            }
	            else if(method.equals("getArticlePosition")) {
	            	sendCurrentArticlePosition(folio, callbackId);
	            }
	            else {
	            	DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer: %s", method);
	            }
            }
        }
        catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

	private void sendCurrentArticlePosition(Folio folio, int callbackId)
			throws JSONException {
	
		int currentArticleIndex = folio.getScrollPosition().getFocusIndex();
		
		JSONObject jsonResp = new JSONObject();
		// The folio's focus index picks the article, and that article's own focus index gives the
		// page. The folio index is reported for both the folio and the section.
		Article article = folio.getArticles().get(currentArticleIndex);
		
		jsonResp.put("currentIndexInFolio", currentArticleIndex);
		jsonResp.put("currentIndexInSection", currentArticleIndex);
		jsonResp.put("currentPageNumber", article.getScrollPosition().getFocusIndex());		
		jsonResp.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(article, null));
		
		sendSuccessUpdate(jsonResp, callbackId);
	}

	private void sendArticleMetadata(Folio folio, int relativeIndex, int callbackId) 
			throws JSONException {
		
		int currentArticleIndex = folio.getScrollPosition().getFocusIndex();
		// Offsets run the other way for right-bound folios: with the current article at 5 and
		// relativeIndex 1, the target is 4 when right-bound and 6 otherwise.
		int targetArticleIndex = folio.isRightBinding() ? currentArticleIndex - relativeIndex : currentArticleIndex + relativeIndex;
		
		//can't find the article index so it must not be a valid index
		if(targetArticleIndex < 0 || targetArticleIndex >= folio.getArticles().size()) {
			sendErrorUpdate(callbackId, FolioDataError.NO_VALID_DATA);
			return;
		}
				
		Article article = folio.getArticles().get(targetArticleIndex);
		// When an article's manifest is not loaded, its metadata is not read and an error reply
		// goes out instead.
		if(!article.isArticleManifestLoaded()) {
			sendErrorUpdate(callbackId, FolioDataError.ARTICLE_NOT_DOWNLOADED);
			return;
		}
		
		JSONObject jsonResp = new JSONObject();
		jsonResp.put("title", article.getTitle());
		jsonResp.put("description", article.getDescription());
		jsonResp.put("author", article.getAuthor());
		jsonResp.put("kicker", article.getKicker());
		jsonResp.put("articleTOCPreviewURL", article.getTocThumbnail());
		// True only when the layout policy is exactly HORIZONTAL.
		jsonResp.put("isHorizontalSwipeOnly", _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL);
		jsonResp.put("hasFreePreview", false);
		
		sendSuccessUpdate(jsonResp, callbackId);
	}

	private void sendSuccessUpdate(JSONObject jsonResp, int callbackId) throws JSONException {
		
		JSONObject update = new JSONObject();
		// Status and callbackId are written into the caller's object itself, which is then nested
		// under "update". For example, {"totalArticlesInSection":12} with callbackId 3 goes out as
		// {"update":{"totalArticlesInSection":12,"status":1,"callbackId":3}}.
		jsonResp.put("status", 1);
		jsonResp.put("callbackId", callbackId);
		update.put("update", jsonResp);
		
		sendUpdate(update);
	}
	
	private void sendErrorUpdate(int callbackId, FolioDataError errorCode) throws JSONException {
		JSONObject update = new JSONObject();
		JSONObject jsonResp = new JSONObject();
		jsonResp.put("status", 0);
		jsonResp.put("callbackId", callbackId);
		jsonResp.put("errorCode", errorCode.ordinal());
		jsonResp.put("errorMessage", errorCode.toString());
		update.put("update", jsonResp);
		
		sendUpdate(update);
	}
}
