/*
 * Connects JavaScript "transactions" to native library operations and reports their progress back
 * to the web views. add turns a JSON request into an Operation from OperationFactory based on its
 * "type". registerOperation then stores it in _allOperations by id and attaches the shared signal
 * handlers, and call starts, pauses, resumes, cancels or suspends it by the id parsed from the
 * action path. Operation signals feed onOperationStateChange, the progress handler and
 * onOperationRemove. These turn state, download step, progress and errors into JSON updates under
 * "_allTransactions". onActivate must run first, because init creates the handlers that
 * registration attaches.
 */
package com.solvilia.dpstips.native_.jsapi;

import android.app.Activity;

import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.ViewerExceptionCode;
import com.solvilia.dpstips.native_.auth.AuthenticationProvider;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.entitlement.exceptions.EntitlementException;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.operation.BaseFolioDownload;
import com.solvilia.dpstips.native_.library.operation.FolioArchive;
import com.solvilia.dpstips.native_.library.operation.FolioDownload;
import com.solvilia.dpstips.native_.library.operation.FolioDownloadProgress;
import com.solvilia.dpstips.native_.library.operation.FolioPurchase;
import com.solvilia.dpstips.native_.library.operation.FolioUpdate;
import com.solvilia.dpstips.native_.library.operation.GetFolioInfo;
import com.solvilia.dpstips.native_.library.operation.LibraryUpdate;
import com.solvilia.dpstips.native_.library.operation.LoadPreview;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.dpstips.native_.library.operation.OperationFactory;
import com.solvilia.dpstips.native_.library.operation.OperationManager;
import com.solvilia.dpstips.native_.library.operation.OperationOwner;
import com.solvilia.dpstips.native_.library.operation.OperationState;
import com.solvilia.dpstips.native_.library.operation.ViewFolio;
import com.solvilia.dpstips.native_.library.operation.exceptions.DistributionException;
import com.solvilia.dpstips.native_.library.operation.exceptions.FolioDownloadException;
import com.solvilia.dpstips.native_.library.operation.exceptions.ManifestRetrievalFailedException;
import com.solvilia.dpstips.native_.library.operation.exceptions.MetadataRetrievalFailedException;
import com.solvilia.dpstips.native_.library.operation.exceptions.NetworkUnavailableException;
import com.solvilia.dpstips.native_.library.operation.exceptions.OperationException;
import com.solvilia.dpstips.native_.library.operation.exceptions.PartDownloadException;
import com.solvilia.dpstips.native_.library.operation.exceptions.PurchasingException;
import com.solvilia.dpstips.native_.library.operation.exceptions.SectionDownloadException;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class TransactionApi extends JsApiService
{
	/**
	 * These five fields are filled by TransactionApi$$InjectAdapter after construction, so they
	 * are null inside the constructor.
	 */
	@Inject OperationFactory _libraryOperationFactory;
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject LibraryModel _libraryModel;
	@Inject OperationManager _operationManager;
	@Inject BackgroundExecutor _executor;
	
	/**
	 * Each handler is a single instance created in init and shared by every registered operation
	 * of its kind. onOperationRemove detaches handlers by comparing against these same fields.
	 */
	private Signal.Handler<Operation<Void>> _operationRemovedHandler;
	private Signal.Handler<Operation<Void>> _operationStateChangeHandler = null;
	
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;	
	/**
	 * The single progress handler keeps one _lastProgress value, and that value is shared by all
	 * downloads it is attached to.
	 */
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;
	
	/**
	 * Holds every operation that call can control. registerSignalHandler adds entries here, and
	 * operationComplete removes them. A second registration with the same id replaces the earlier
	 * entry.
	 */
	protected Map<String, Operation<?>> _allOperations = new HashMap<>();
	
	@Inject
	public TransactionApi()
	{}
	
	@Override
	public String getName()
	{
		// The same name is used as the root of the JS path, which call strips from action.path,
		// and as the prefix sendTransactionAdd writes to mediators.
		return "transactionManager";
	}
	
	/* Lifecycle Methods */
	
	@Override
	public JSONObject onActivate()
	{
		// The handlers are built before the superclass activation runs, so that any operation
		// registered afterwards gets non-null handlers.
		init();
		return super.onActivate();
	}
	
	private void init()
	{		
		_operationRemovedHandler = new Signal.Handler<Operation<Void>>(){
			@Override
			public void onDispatch(final Operation<Void> operation){
				onOperationRemove(operation);
			}			
		};
	
		_operationStateChangeHandler = new Signal.Handler<Operation<Void>>(){
			@Override
			public void onDispatch(final Operation<Void> operation){
				onOperationStateChange(operation);
			}
		};
		
		// Downloads send their removal through a handler with a progress-typed signature, but it
		// goes through the same onOperationRemove path as other operations.
		_downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>(){
			@Override
			public void onDispatch(final Operation<FolioDownloadProgress> operation){
				onOperationRemove(operation);
			}
		};
		
		_downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>(){
			@Override
			public void onDispatch(final Operation<FolioDownloadProgress> operation){
				onOperationStateChange(operation);
			}
		};
		
		_downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>(){
			private int _lastProgress = -1;
	    	
			@Override
	    	public void onDispatch(final Operation<FolioDownloadProgress> operation)
	    	{
				try 
				{
					final FolioDownloadProgress progress = operation.getProgress();
						
					// The download fraction is measured in tenths of a percent. For example, 2,500
					// of 10,000 bytes gives 250. An update is sent only when this value changes,
					// so each download sends at most 1,001 distinct progress updates. If the total
					// is 0, the double division gives NaN or Infinity, and the int cast turns
					// these into 0 or Integer.MAX_VALUE.
					final int nextProgress = (int) (progress.getBytesDownloaded() * 1000.0 / progress.getTotalBytes());
					if (nextProgress != _lastProgress)
					{
						_lastProgress = nextProgress;
						
						final JSONObject updateObj = new JSONObject();
						updateObj.put ("step", getDownloadStep(operation) );
						// The value sent to JS is a percentage from normalizeProgress, so 250 here
						// goes out as 25.0, not as tenths.
						updateObj.put ("progress", normalizeProgress(progress));
						
						sendTransactionUpdate(updateObj, operation);
					}
				}
				catch (JSONException ex)
				{
					// A JSON failure only drops this one update. The next change in value tries
					// again.
					DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
				}
			}
		};
	}
	
	@Override
	protected JSONObject getInitJson()
	{
		JSONObject jsonObj = null;
		
		try
		{
			jsonObj = new JSONObject();
			jsonObj.put("path", getName());
			
			final JSONObject updateObj = new JSONObject();
			
			final JSONArray allOperationsArr = new JSONArray();
			
			// The current operations are copied into a list before the loop, and
			// registerSignalHandler then attaches handlers to each one. Only operations owned by a
			// Folio are reported and registered, so call cannot reach other running operations.
			final ArrayList<Operation> ops = new ArrayList<>(_operationManager.getCurrentOperations().values());
			for (Operation op : ops)
			{
				OperationOwner owner = op.getOwner();
				
				if (owner != null && owner instanceof Folio)
				{
					Folio f = (Folio)owner;
					
					// Each entry is the props JSON with "id", "folio" and "type" added. The whole
					// message has the shape {path, update: {_allTransactions: [...]}}.
					final JSONObject opJsonObj = getOperationPropsJSON(op);
					opJsonObj.put("id", op.getId());
					opJsonObj.put("folio", f.getId());
					opJsonObj.put("type", getOperationType(op));
				
					allOperationsArr.put(opJsonObj);
					
					registerSignalHandler(op.getId(), op);
				}
			}

			updateObj.put("_allTransactions", allOperationsArr);
			
			jsonObj.put("update", updateObj);
		}
		catch (JSONException ex)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
			// On any JSON failure the method returns null, not a partial object.
			jsonObj = null;
		}
		
		return jsonObj;
	}
	
	@Override
	protected void add(JsApiAction action)
	{
		try 
		{
			//top level trans object
			final String type = action.data.getString("type");
			// getString throws JSONException when "type" or "id" is missing. The catch at the end
			// then logs it, and no operation is created and no remove is sent. optString returns
			// "" when "folio" is missing, and the next check treats that as no folio.
			final String opId = action.data.getString("id");
			final String folioId = action.data.optString("folio");
			final JSONObject obj = action.data; //TODO: get rid of this variable
			
			Folio folio = null;
			if (!Strings.isNullOrEmpty(folioId))
			{
				// An unknown folio id leaves folio null, and every folio-based type below then
				// produces no operation.
				folio = (Folio) _libraryModel.getFolios().get(folioId);
			}
			
			Operation operation = null;
			// Library update, sign-in, sign-out and folio info need the library to have no
			// state-changing operation. Download, update, archive and purchase need the folio to
			// allow one. View and preview need only the folio to exist.
			if( type.equals("LibraryUpdateTransaction") )
			{
				//We only support one library update at a time
				if (_libraryModel.getCurrentStateChangingOperation() == null)
					operation = _libraryOperationFactory.createUpdate(opId, _libraryModel);
			}
			else if ( type.equals("PreviewImageTransaction") )
			{
				if (folio != null)
				{
	    			// Missing keys use the org.json defaults: false gives LANDSCAPE, and 0 is used
	    			// for width and height.
	    			final boolean isPortrait = action.data.optBoolean("isPortrait");  
	    			final Orientation orientation = isPortrait ? Orientation.PORTRAIT : Orientation.LANDSCAPE ;
	    			final int width = action.data.optInt("width");
	    			final int height = action.data.optInt("height");

					operation = _libraryOperationFactory.createLoadPreview(opId, folio, orientation, width, height);
				}
			}
			else if ( type.equals("DownloadTransaction")  )
			{
				// UNITTEST: unit test this case to make sure we reject unallowed operations
				if (folio != null && folio.isNewStateChangingOperationAllowed()) 
				{
					operation = _libraryOperationFactory.createFolioDownload(opId, folio);
				}
			}
			else if ( type.equals("ViewTransaction") )
			{
				// UNITTEST: unit test this case to make sure we reject unallowed operations
				if (folio != null) 
				{
					operation = _libraryOperationFactory.createViewFolio(opId, folio);
				}
			}			
			else if ( type.equals("UpdateTransaction"))
			{
				// UNITTEST: unit test this case to make sure we reject unallowed operations
				if (folio != null && folio.isNewStateChangingOperationAllowed()) 
				{
					operation = _libraryOperationFactory.createFolioUpdate(opId, folio);
				}
			}
			else if ( type.equals("ArchiveTransaction"))
			{
				// UNITTEST: unit test this case to make sure we reject unallowed operations
				if (folio != null && folio.isNewStateChangingOperationAllowed()) 
				{
					operation = _libraryOperationFactory.createFolioArchive(opId, folio);
				}
			}
			else if ( type.equals("PurchaseTransaction"))
			{
				// UNITTEST: unit test this case to make sure we reject unallowed operations
				if (folio != null && folio.isNewStateChangingOperationAllowed()) 
				{
					Activity activity = MainApplication.getCurrentActivity();					
					// A purchase needs the LibraryActivity that is currently shown. From any other
					// activity the request yields no operation.
					if (activity instanceof LibraryActivity) 
					{
						operation = _libraryOperationFactory.createFolioPurchase(opId, folio, (LibraryActivity)activity);
					}					
				}
			}
			
			else if ( type.equals("UserSigninTransaction"))
			{
				// UNITTEST: verify that there's no addUserSignIn action if there is the state-changing operation underway
				if (_libraryModel.getCurrentStateChangingOperation() == null)
				{
					// optString gives "" for absent credentials, so a token-only or password-only
					// sign-in reaches createSignIn with empty strings in place of the missing
					// values.
					String userName = action.data.optString("username");
					String password = action.data.optString("password");
					String authToken = action.data.optString("token");
					
					operation = _libraryOperationFactory.createSignIn(opId, userName, password, authToken);
				}
			}
			else if ( type.equals("UserSignoutTransaction"))
			{
				// UNITTEST: verify that there's no addUserSignOut action if there is the state-changing operation underway
				if (_libraryModel.getCurrentStateChangingOperation() == null)
				{
					operation = _libraryOperationFactory.createSignOut(opId);
				}
			}
			else if ( type.equals("FolioInfoTransaction"))
			{
				// UNITTEST: verify that there's no addGetFolioInfo action if there is the state-changing operation underway
				// TODO is this correct, or should we delay this until the other operation is finished 
				if (_libraryModel.getCurrentStateChangingOperation() == null)
				{
					String productId = action.data.optString("productId");
					operation = _libraryOperationFactory.createGetFolioInfo(opId, productId, _libraryModel); 
				}
			}
			else 
			{
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: transaction type received from javascript is not recognized");
			}
			
			// A created operation is registered and echoed to the other web views, and its first
			// properties are sent. A rejected or unknown request still sends a remove for its id,
			// so the JS side does not keep an entry that has no native operation behind it.
			if (operation != null)
			{
				registerOperation(opId, operation, obj);
				sendOperationProperties(operation);
			}
			else 
			{
				//Operation wa sused to tell java script to update the library.  Since
				// this is no longer needed for this operation remove it.
				sendRemoveSignal(opId);
			}
		}
		catch (JSONException e)
		{
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on add action");
		}		
	}
	
	@Override
	protected void call(JsApiAction action)
	{
		try
		{
			// The id sits between the fixed prefix and the closing "']". For example,
			// "transactionManager._allTransactions['abc-1']" has a prefix of 37 characters and a
			// length of 44, so substring(37, 42) gives "abc-1".
			final int startingPathIndex = "transactionManager._allTransactions['".length();
	    	final int endingPathIndex = action.path.length() - "']".length();
	    	final String opId = action.path.substring(startingPathIndex, endingPathIndex);
	    	
	    	final Operation operation = _allOperations.get(opId);
	    	
	    	//top level trans object
			final String m = action.data.getString("method");
	
			// An id not in _allOperations, which includes an id whose operation has already
			// completed, only logs a warning. A known id with an unrecognized method is ignored
			// without a log.
			if( operation != null && m != null )
			{
				if(m.equals("start")) 
				{
					try
					{
						// The operation runs on the injected background executor. A second start
						// is logged and not propagated.
						operation.start(_executor);
					}
					catch(Operation.DoubleStartException e)
					{
						DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Unexpected double start");
					}
				}
				else if(m.equals("pause")) 
				{
					// pause, resume, cancel and suspend report refusal by returning false. A
					// refusal is only logged, and no update is sent to JS.
					if( !operation.pause() )
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "pause failed, operation id =%s",opId);
				}
				else if(m.equals("resume")) 
				{
					if( !operation.resume() )
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "resume failed, operation id =%s",opId);
				}
				else if(m.equals("cancel")) 
				{
					if( !operation.cancel() )
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "cancel failed, operation id =%s",opId);
				}
				else if(m.equals("suspend")) 
				{
					if( !operation.suspend() )
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "suspend failed, operation id =%s",opId);
				}
			}
			else 
			{
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the opertion id or method received from javascript is not recognized by native viewer");
			}
		}
		catch (JSONException e)
		{
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}
	
	/* Signals */
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected void registerSignalHandler(final String operationId, final Operation<?> operation)
	{
		// The operation is stored before handlers are attached, so call can find it even before
		// its first signal.
		_allOperations.put(operationId, operation);
		
    	// UNITTEST: unit test all operation types for all of these handlers
    	if (operation instanceof BaseFolioDownload)
    	{
    		final BaseFolioDownload op = (BaseFolioDownload)operation;
    		op.getRemovedSignal().add(_downloadCompleteHandler);
    		op.getStateChangeSignal().add(_downloadStateChangeHandler);
    		op.getProgressSignal().add(_downloadProgressHandler);
    	}
    	else
    	{
    		operation.getRemovedSignal().add((Signal.Handler) _operationRemovedHandler);   		
    		operation.getStateChangeSignal().add((Signal.Handler) _operationStateChangeHandler);
    	}
	}
	
	protected void registerOperation(final String operationId, final Operation<?> operation, final JSONObject transactionAddJsonObj) throws JSONException
	{
    	registerSignalHandler(operationId, operation);
    	
    	// add always passes the request JSON here. A null skips only the echo to the other
    	// mediators.
    	if (transactionAddJsonObj != null)
    	{
    		sendTransactionAdd(transactionAddJsonObj);
    	}
	}
	
	private void sendOperationProperties(final Operation<?> operation) 
	{
		final JSONObject updateObj;
		try
		{
			updateObj = getOperationPropsJSON(operation);		
			sendTransactionUpdate(updateObj, operation);
		}
		catch (JSONException ex)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
		}
	}
	
	private JSONObject getOperationPropsJSON(final Operation<?> operation)
	{
		final JSONObject updateObj = new JSONObject();
		
		if (operation != null)
		{
			try
			{
				updateObj.put("isCancelable", operation.isCancelable());
				updateObj.put("isPausable", operation.isPausable());
				updateObj.put("isDeterminate", operation.isDeterminate());
				// "state" is the numeric code from getOperationState. Download operations also get
				// "step" and "progress", so JS can draw a download correctly from its first
				// update.
				updateObj.put("state", getOperationState(operation));
				
				if (operation instanceof BaseFolioDownload)
				{
					BaseFolioDownload downloadOp = (BaseFolioDownload)operation;
					
					updateObj.put ("step", getDownloadStep(downloadOp) );
					updateObj.put ("progress", normalizeProgress((FolioDownloadProgress)operation.getProgress()));
				}
			}
			catch (JSONException ex)
			{
				DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
			}
		}
		
		return updateObj;
	}
	
	private void operationComplete (final Operation<?> operation)
	{
		// The operation is taken out of the map first, so later call actions for this id are
		// treated as unrecognized.
		_allOperations.remove(operation.getId());		
    	
		try
		{
			final Throwable throwable = operation.getThrowable();
	    	// An error update is sent before the remove, so JS receives the error code for an id
	    	// it still knows. The code is {"error": {"code": n}}, chosen by getErrorCode for
	    	// ViewerException and by getGenericErrorCode for anything else.
	    	if (throwable != null)
	    	{
	    		final int errorCode;
	    		final JSONObject errorObj = new JSONObject();
	    		
	    		if (throwable instanceof ViewerException)
				{
	    			errorCode = getErrorCode((ViewerException)throwable);
				}
				else
				{
					errorCode = getGenericErrorCode(throwable);
				}
	    		
	    		errorObj.put("code", errorCode);
	    		
	    		final JSONObject completeObj = new JSONObject();
	    		completeObj.put("error", errorObj);
	    		
	    		sendTransactionUpdate(completeObj, operation);
	    	}
	    	

			sendRemoveSignal (operation.getId());
		}
		catch (JSONException ex)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
		}	
	}
	
	private void sendRemoveSignal (final String opId)
	{
		try
		{
			final JSONObject removeObj = new JSONObject();
			removeObj.put ("remove", opId);
			
			// The message {"remove": id} goes to the "_allTransactions" collection path, not to
			// the path of the single transaction.
			sendUpdate(removeObj, "_allTransactions");
		}
		catch (JSONException ex)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
		}		
	}
	
	 // -----------------------------------------------------------------------------------------
    // handlrs that are added and removed dynamically based on the operation type
    // -----------------------------------------------------------------------------------------
    
	@SuppressWarnings("rawtypes")
	private void onOperationStateChange(final Operation<?> operation )
	{
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s", operation.getState());
		
		try
		{
			final JSONObject updateObj = new JSONObject();
			// Every state change sends the numeric state. The branches add extra fields for three
			// operation kinds, and all other kinds get "state" alone.
			updateObj.put ("state", getOperationState(operation) );
			
			//Special case for package preview.  Once the package preview is loaded it is saved out to disk 
			// At this point we need to tell the JS where to find the preview image.
			if (operation instanceof LoadPreview)
			{
				updateObj.put ("previewImageURL", ((LoadPreview)operation).getPreviewImagePath());
			}
			else if (operation instanceof BaseFolioDownload)
			{
				updateObj.put ("step", getDownloadStep((BaseFolioDownload)operation) );
			}
			else if (operation instanceof GetFolioInfo)
			{
				// "folios" is sent only after a successful lookup that found a folio, as a
				// one-element array. A lookup that finds nothing completes without the key.
				if (operation.getState().equals(OperationState.COMPLETED)) {
					// only put a folio id if we found the folio with this identifier
					GetFolioInfo getFolioInfo = (GetFolioInfo)operation;
					if (null != getFolioInfo.getFolio()) {						
						final JSONArray folioIDs = new JSONArray();
						folioIDs.put(getFolioInfo.getFolio().getId());
						updateObj.put("folios", folioIDs);
					}
				}
			}
			
			sendTransactionUpdate(updateObj, operation);
		}
		catch (JSONException ex)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
		}		
	}
	
	  
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void onOperationRemove(final Operation<?> operation )
	{
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed", operation.getId());
		
 		if (operation instanceof BaseFolioDownload)
		{
			// UNITTEST: unit test all operation types for all of these handlers
			// UNITTEST: verify that the handlers are cleaned up at the correct time for each operation type
			
			//If the state is FAILED then the operation can be started again.  This is only true if
			// the operation is not terminal.  If the operaton is not terminal, wait to remove the signal handlers
			if (operation.getState() != OperationState.FAILED || operation.isFailureTerminal() )
			{
				operation.getRemovedSignal().remove((Signal.Handler) _downloadCompleteHandler);
				operation.getProgressSignal().remove((Signal.Handler) _downloadProgressHandler);
				operation.getStateChangeSignal().remove((Signal.Handler) _downloadStateChangeHandler);
			}
		}
 		else
 		{
			if (operation.getState() != OperationState.FAILED || operation.isFailureTerminal() )
 			{
	 			operation.getRemovedSignal().remove((Signal.Handler) _operationRemovedHandler);
				operation.getStateChangeSignal().remove((Signal.Handler) _operationStateChangeHandler);
 			}
 		}
 		
		operationComplete(operation);
	}
	 
	// -----------------------------------------------------------------------------------------
    // generic methods for calling javascript APIs
    // -----------------------------------------------------------------------------------------

	private void sendTransactionUpdate(final JSONObject updateObj, final Operation<?> operation ) throws JSONException
	{
    	// The message has the shape {"update": updateObj} and goes to the path of this one
    	// operation, "_allTransactions['id']".
    	final JSONObject transactionObj = new JSONObject();
		transactionObj.put ("update", updateObj);
		sendUpdate(transactionObj, "_allTransactions['"+operation.getId()+"']" );
	}
	
	private void sendTransactionAdd (final JSONObject addObj) throws JSONException
	{
		// Adds are echoed only while the service is active. getString throws when "id" is missing.
		if (_active)
		{
			String messageId = addObj.getString("id");
			String mediatorId = null; 
			
			//Grab the medatorId from the messageId.
			if (messageId != null && !messageId.startsWith("Native-") ) {
				String[] splits = messageId.split("-");
				if (splits != null && splits.length > 0) {
					mediatorId = splits[0];
				}				
			}
			
			for(JsApiMediator m : _mediators )			
			{
				DpsLog.d(DpsLogCategory.JS_BRIDGE, "TransactionManager.sendTransactionAdd, message.id=%s, mediatorId=%s", (mediatorId != null ? mediatorId : "null"), m.getId());
				
				//Don't send the message back to the webview it originated from.
				if (mediatorId == null || !mediatorId.equals(m.getId())) {
					final JSONArray arr = new JSONArray();
					arr.put (addObj);
					
					final JSONObject msgObj = new JSONObject();
					msgObj.put ("add", arr);
					
					m.sendJsonUpdate(msgObj, getName() + "._allTransactions");
				}				
			}
    	}
	}
	
	// -----------------------------------------------------------------------------------------
    // helper functions
    // -----------------------------------------------------------------------------------------
	private float normalizeProgress(FolioDownloadProgress progress)
	{
		final double total = progress.getTotalBytes();
		final double downloaded = progress.getBytesDownloaded();
		// The result is a percentage, for example 2,500 of 10,000 bytes gives 25.0. A total of 0
		// gives NaN or Infinity, because the division is done in double.
		return (float)((downloaded/total) * 100.0);
	}
	
	private int getOperationState(final Operation<?> operation)
	{
		int opState=0;
		
		OperationState state = operation.getState();
		
		// Only the listed states are mapped. A state not matched here keeps the initial 0, the
		// same code as INITIALIZED.
		if (state == OperationState.INITIALIZED) {
			opState = 0;
		}
		else if (state == OperationState.PAUSED) {
			opState = 100;
		}
		else if (state == OperationState.ACTIVE) {
			opState = 200;
		}
		else if (state == OperationState.COMPLETED) {
			opState = 400;
		}
		else if (state == OperationState.FAILED) {
			// A failed download is reported as 100, the same code as PAUSED, while any other
			// failed operation is reported as -100. CANCELLED and SUSPENDED share -1.
			opState = (operation instanceof BaseFolioDownload) ? 100 : -100;
		}
		else if (state == OperationState.CANCELLED) {
			opState = -1;
		}
		else if (state == OperationState.SUSPENDED) {
			opState = -1;
		}
		
		return opState;
	}
	
	private int getDownloadStep(final Operation<FolioDownloadProgress> operation)
	{
		FolioDownloadProgress progress = operation.getProgress();
		
    	final FolioDownloadProgress.State progressStep = progress.getState();
    	
    	final int currentStep;
    	// The step depends on the declaration order of the enum. States declared before
    	// DOWNLOADING give 0, DOWNLOADING gives 1, and later states give 2. Reordering the enum
    	// changes what JS receives.
    	if (progressStep.ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal())
    		currentStep = 0;
		else if (progressStep.ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal())
			currentStep = 2;
		else
			currentStep = 1;

		return currentStep;
	}

	private String getOperationType(final Operation<?> operation)
	{
		// The first matching type wins. Sign-in, sign-out and any other unlisted operation give
		// "", so getInitJson would report them with an empty type.
		return operation instanceof FolioDownload ? "DownloadTransaction" :
					operation instanceof FolioUpdate ? "UpdateTransaction" : 
					operation instanceof LoadPreview ? "PreviewImageTransaction" : 
					operation instanceof LibraryUpdate ? "LibraryUpdateTransaction" : 
					operation instanceof ViewFolio ? "ViewTransaction" :
					operation instanceof FolioArchive ? "ArchiveTransaction":
					operation instanceof FolioPurchase ? "PurchaseTransaction": 
					operation instanceof GetFolioInfo ? "FolioInfoTransaction": ""; //Is this correct?
	}
	
	private int getGenericErrorCode(Throwable throwable)
	{
		final int errorCode;
		// An UnknownHostException maps to -100, the same code that NetworkUnavailableException
		// gets in getErrorCode. Every other non-viewer throwable maps to -900.
		if (throwable instanceof UnknownHostException)
		{
			errorCode = -100;
		}
		else
		{
			errorCode = -900;
		}
		
		return errorCode;
	}
	
	private int getErrorCode(final ViewerException exception)
	{
		final int errorCode;
		
		// The checks run in order and stop at the first matching type. Several causes share a
		// code: -150 covers invalid tickets, failed entitlement checks and invalid credentials.
		// -510 covers bad responses and failed manifest, metadata, section and part retrieval.
		if (exception instanceof DistributionException)
		{
			if (exception.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
			{
				errorCode = -150;
			}
			else if(exception.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE
				|| exception.getErrorCode() == ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE)
			{
				errorCode = -510;
			}
			else
			{
				errorCode = -110;
			}
		}
		else if (exception instanceof FolioDownloadException)
		{
			// Error codes not listed in this switch fall through to -900.
			switch(exception.getErrorCode())
			{
			case APP_VERSION_NOT_SUPPORTED:
			case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
				errorCode = -400;
				break;
			case ENTITLEMENT_VERIFICATION_FAILED:
				errorCode = -150;
				break;
			case DOWNLOAD_VERIFICATION_FAILED:
				errorCode = -300;
				break;
			case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
				errorCode = -100;
				break;
			case SD_FILESYSTEM_ERROR:
			case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
			case EXTERNAL_STORAGE_ERROR:
				errorCode = -500;
				break;
			default:
				errorCode = -900;
			}
		}
		else if (exception instanceof EntitlementException)
		{
			switch(exception.getErrorCode())
			{
			case INVALID_CREDENTIALS: 		
				errorCode = -150;
				break;
			default: 
				errorCode = -900; 	//JS_ERROR_UNKNOWN
			}
		}
		else if (exception instanceof ManifestRetrievalFailedException)
		{
			errorCode = -510;
		}
		else if (exception instanceof MetadataRetrievalFailedException)
		{
			errorCode = -510;
		}
		else if (exception instanceof NetworkUnavailableException)
		{
			errorCode = -100;
		}
		else if (exception instanceof OperationException)
		{
			errorCode = -900;
		}
		else if (exception instanceof PurchasingException)
		{
			errorCode = -210;
		}
		else if (exception instanceof SectionDownloadException)
		{
			errorCode = -510;
		}
		else if (exception instanceof PartDownloadException)
		{
			errorCode = -510;
		}
		else 
		{
			errorCode = -900;
		}
			
		return errorCode;
	}
}
