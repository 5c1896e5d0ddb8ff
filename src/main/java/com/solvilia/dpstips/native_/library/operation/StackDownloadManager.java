/*
 * Runs folio downloads one at a time from a deque: the download at the head runs and the ones
 * behind it stay paused. monitor and the state-change handler push a newly active download to the
 * head and pause the previous head. The done handler removes the finished head and starts the next
 * download that can run. Progress is tracked in thousandths and shown in one notification with id
 * 0, or sent as a broadcast instead when the marketplace is Samsung. Activity lifecycle callbacks
 * record the resumed activity so a folio can be auto-opened when it becomes viewable or completes.
 * The deque, the resumed activity and the auto-open target are read and written while holding the
 * deque's lock.
 */
package com.solvilia.dpstips.native_.library.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.folioview.FolioActivity;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.library.FolioOpenController;
import com.solvilia.dpstips.native_.library.model.Marketplace;
import com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.PropertyChange;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.NotificationHelper;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

/**
 * The Manager for all folio downloads. 
 * 
 * Manages the download queue in such a way as to always be downloading the most relevant folio.
 *
 */
public class StackDownloadManager implements Application.ActivityLifecycleCallbacks, DownloadManager {

  private Resources _resources;
  private Context _context;

  @Inject BackgroundExecutor _executor;
  @Inject FolioOpenController _folioOpenController;
  @Inject NotificationHelper _notificationHelper;
  @Inject FolioPreviewProvider _folioPreviewProvider;
  @Inject BitmapFactory _bitmapFactory;
  @Inject SettingsService _settingsService;

  /**
   * Created in monitor and then edited in place by every handler, so all updates rewrite the same
   * notification.
   */
  private Notification.Builder _notificationBuilder = null;
  /**
   * The last progress value posted, in thousandths; -1 forces the next sendNotification call to
   * post.
   */
  private int _notificationProgress = -1;
  /**
   * The folio that notification 0 currently describes, compared by reference in informOfArchive,
   * sendNotification and the pause branch of the state-change handler.
   */
  private Folio _notificationFolio = null;
  private final DpsLogCategory LOG_CAT = DpsLogCategory.DOWNLOAD;

  /**
   * The head is the running download, and older downloads sit behind it in the order they were
   * pushed. The object also serves as the lock for the queue, the resumed activity and the
   * auto-open target.
   */
  private ArrayDeque<BaseFolioDownload<?>> _downloadDeque = new ArrayDeque<BaseFolioDownload<?>>();
  /**
   * The owner of the download most recently pushed to the head; tryOpenFolio only opens this
   * folio. Any activity pause or resume clears it, so leaving the screen cancels the pending
   * auto-open.
   */
  private OperationOwner _mostRecentlyDownloaded = null;
  private Activity _currentActivity = null;

  /**
   * The application context must be a MainApplication or the casts throw; the manager then stays
   * registered for lifecycle callbacks.
   */
  @Inject
  public StackDownloadManager(Context context) {
    ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    ((MainApplication) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);

    // Seeds the activity because the callbacks only report pauses and resumes that happen after
    // registration.
    _currentActivity = MainApplication.getCurrentActivity();

    _resources = context.getResources();
    _context = context;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

  @Override
  public void onActivityDestroyed(Activity activity) {}

  @Override
  public void onActivityPaused(Activity activity) {
    // With no activity recorded, the LibraryActivity check in tryOpenFolio fails while the app is
    // paused.
    synchronized (_downloadDeque) {
      _currentActivity = null;
      _mostRecentlyDownloaded = null;
    }
  }
  
  @Override
  public void onActivityResumed(Activity activity) {
    synchronized (_downloadDeque) {
      _currentActivity = activity;
      _mostRecentlyDownloaded = null;
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

  @Override
  public void onActivityStarted(Activity activity) {}

  @Override
  public void onActivityStopped(Activity activity) {}
  
  /**
   * Attempts to autopen a folio.
   * 
   * @param folio The folio to autopen.
   */
  private void tryOpenFolio(Folio folio) {
    
    // All four checks must pass. Clearing the target before opening means that the viewable event
    // and a later completed event cannot both open the same folio.
    if(folio.equals(_mostRecentlyDownloaded) && _currentActivity instanceof LibraryActivity && _folioOpenController.canAutoOpenFolio(folio) && isOperationStartedFromNative(folio.getCurrentStateChangingOperation())) {
      _mostRecentlyDownloaded = null;
      _folioOpenController.openFolio(folio);
    }
  }
  
  /**
   * Returns whether an operation was started from the native app.
   * 
   * @param op The operation being evaluated.
   * @return Whether an operation was started from the native app.
   */
  private boolean isOperationStartedFromNative(Operation<?> op) {
    // For example, an id of "Native-7" passes, while a null operation or a null id fails.
    return op != null && op.getId() != null && op.getId().startsWith("Native-");
  }

  /**
   * Pauses the download after removing all signal handlers from it.
   * 
   * @param download The respective download to work with.
   * @return Whether the download was paused.
   */
  private boolean internalPause(BaseFolioDownload<?> download) {
    boolean wasPaused = false;
    if(download != null) {
      // The download is marked as paused by another download, and its handlers are removed before
      // it pauses, so its pause events no longer update the shared notification.
      download.trackPausedByAnotherDownload();
      removeSignalHandlers(download);
      wasPaused = download.pause();
    }
  
    return wasPaused;
  }

  /**
   * Checks if download start or resume was successful.
   * 
   * Signal handlers are added to the download and removed again if it did not succeed.
   * 
   * @param download The respective download to work with.
   * @return Whether download start or resume was successful.
   */
  private boolean internalStart(BaseFolioDownload<?> download) {
    boolean success = false;
    if(download != null) {
      // Handlers are attached before resuming or starting so that events raised during startup are
      // seen.
      addSignalHandlers(download);
      // A paused download is resumed and a fresh one is started. A cancelled one counts as failure
      // without running, so the caller's loop drops it and moves on.
      if(download.isPaused()) {
        success = download.resume();
      } else if(download.isCancelled()) {
        success = false;
      } else {
        try {
          // A DoubleStartException leaves success false and is only logged.
          download.start(_executor);
          success = true;
        } catch (Operation.DoubleStartException e) {
          DpsLog.w(LOG_CAT, e, "Unexpected double start");
        }
      }
      if(!success) {
        // Detaching on failure leaves a download that did not start with no handlers pointing at
        // this manager.
        removeSignalHandlers(download);
      }
    }
  
    return success;
  }

  /**
   * Add all signal handlers to the download.
   * 
   * @param download The respective download to work with.
   */
  private void addSignalHandlers(BaseFolioDownload<?> download) {
    download.getWorkDoneSignal().add(_doneHandler);
    download.getProgressSignal().add(_progressHandler);
    ((Folio) download.getOwner()).getChangedSignal().add(_changeHandler);
  }

  /**
   * Remove all signal handlers from the download.
   * 
   * @param download The respective download to work with.
   */
  private void removeSignalHandlers(BaseFolioDownload<?> download) {
    download.getWorkDoneSignal().remove(_doneHandler);
    download.getProgressSignal().remove(_progressHandler);
    ((Folio) download.getOwner()).getChangedSignal().remove(_changeHandler);
  }

  /**
   * Monitor a download and update the user through notifications.
   * 
   * @param download The download to monitor.
   */
  @Override
  public void monitor(BaseFolioDownload<?> download) {
    // Downloads that are already done are ignored. Inactive ones only get the state-change
    // handler, which pushes them to the head later if they become active.
    if(!download.isDone()) {
      DpsLog.d(LOG_CAT, "[FolioDownload - %9s] start to monitor Folio=[%s]", download.getState(), download.getFolioName());
      download.getStateChangeSignal().add(_stateChangeHandler);
      if(download.isActive()) {
        synchronized (_downloadDeque) {
          // Pauses the current head, if there is one, so that only the download being pushed keeps
          // running.
          internalPause(_downloadDeque.peek());
          // Resetting to -1 makes the first sendNotification call below post even when the
          // progress value repeats.
          _notificationProgress = -1;
          Folio folio = download.getFolio();
          _notificationFolio = folio;
          _notificationBuilder = _notificationHelper.getNewBuilder();
          _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
          _notificationBuilder.setContentText(_resources.getString(R.string.notification_download_in_progress));
          _notificationBuilder.setOngoing(true);
          _notificationBuilder.setContentInfo(null);
          _notificationBuilder.setTicker(null);
          _notificationBuilder.setContentIntent(null);
          _notificationBuilder.setSmallIcon(R.drawable.ic_stat_downloading);
          // Progress is measured in thousandths: 2,500,000 of 10,000,000 bytes gives 250. A total
          // of 0 yields NaN or Infinity, which casts to 0 or Integer.MAX_VALUE and is clamped
          // later. The bar is indeterminate while the state comes before DOWNLOADING.
          sendNotification(folio,  (int) (download.getProgress().getBytesDownloaded() * 1000.0 / download.getProgress().getTotalBytes()), download.getProgress().getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());
          // Becomes the head and receives the handlers; its owner becomes the auto-open target.
          _downloadDeque.addFirst(download);
          addSignalHandlers(download);
          _mostRecentlyDownloaded = download.getOwner();
        }
      }
    }
  }
  
  /**
   * Informs operation manager of a folio being archived. Cancels the
   * download notification if it belongs to that folio.
   * 
   * @param folio The folio which is being archived.
   */
  @Override
  public void informOfArchive(Folio folio) {
    // Compared by reference, so only the exact Folio object shown in notification 0 cancels it.
    if(folio == _notificationFolio) {
      _notificationHelper.managerCancel(0);
    }
  }

  /**
   * Remove all but the top download from the download queue.
   */
  @Override
  public void clearDownloadQueueExceptTop() {
    synchronized (_downloadDeque) {
      // Removes from the tail until the first and last entries are the same object or the deque is
      // empty: [A, B, C] loses C, then B, and keeps A. The removed downloads only lose their
      // handlers; they are not paused or cancelled here.
      while(_downloadDeque.peekFirst() != null && _downloadDeque.peekFirst() != _downloadDeque.peekLast()) {
        removeSignalHandlers(_downloadDeque.removeLast());
      }
    }
  }

  @SuppressLint("NewApi")
  private synchronized void sendNotification(Folio folio, int progress, boolean indeterminate) {
    // Locks the manager itself rather than the deque, and skips the call when the value equals the
    // last one posted.
    if(progress != _notificationProgress) {
      if(_notificationFolio != folio) {
        _notificationFolio = folio;
        _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
      }
      // For the Samsung marketplace, no notification is posted and only the broadcast below is
      // sent.
      if(!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
        _notificationProgress = progress;
        // The unclamped value is recorded before clamping, so 1200 is stored as 1200 but shown as
        // 1000, and -5 is shown as 0.
        progress = Math.min(1000, Math.max(0, progress));
        _notificationBuilder.setProgress(1000, progress, indeterminate);
        _notificationBuilder.setLargeIcon(android.graphics.BitmapFactory.decodeResource(_resources, R.drawable.icon));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          _notificationHelper.managerNotify(0,    _notificationBuilder.build());
        } else {
          _notificationHelper.managerNotify(0,    _notificationBuilder.getNotification());
        }
      }
      // Broadcasts for the folio's current state-changing operation, which must be a
      // BaseFolioDownload. sendSamsungBroadcast does nothing unless that operation is non-null and
      // the marketplace is Samsung.
      sendSamsungBroadcast((BaseFolioDownload<?>) _notificationFolio.getCurrentStateChangingOperation(), progress);
    }
  }
  
  private synchronized void sendSamsungBroadcast(BaseFolioDownload<?> download, int progress) {
    if(download != null && _settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
      Folio folio = download.getFolio();
      Intent intent = new Intent("com.sec.app.magazine.DOWNLOAD_PROGRESS");
      intent.putExtra("productId", folio.getProductId());
      intent.putExtra("state", download.getState().toString());
      // Converts thousandths to a percentage: 250 becomes 25.0.
      intent.putExtra("progress", progress / 10.0);
      MainApplication.getAppContext().sendBroadcast(intent);
    }
  }
  
  private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
    @Override
    @SuppressLint("NewApi")
    public void onDispatch(Operation<FolioDownloadProgress> message) {

      OperationState state = message.getState();
      Throwable ex = message.getThrowable();
      String folioName = ((BaseFolioDownload<?>) message).getFolioName();
      
      // A completed download turns the notification into a tappable one that opens FolioActivity
      // with the folio id. FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent
      // with request code 0.
      if(message.getState().equals(OperationState.COMPLETED)) {
        
        Folio folio = (Folio) message.getOwner();
        if(!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
          Intent notificationIntent = new Intent(_context, FolioActivity.class);
          notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          notificationIntent.putExtra("folioId", folio.getId());
          _notificationBuilder.setSmallIcon(R.drawable.ic_stat_download_complete);
          _notificationBuilder.setContentText(_resources.getString(R.string.notification_download_complete));
          // A maximum of 0 removes the progress bar.
          _notificationBuilder.setProgress(0, 0, false);
          _notificationBuilder.setContentInfo(null);
          _notificationBuilder.setOngoing(false);
          _notificationBuilder.setTicker(_resources.getString(R.string.notification_download_complete));
          _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
          _notificationBuilder.setAutoCancel(true);
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            _notificationHelper.managerNotify(0,    _notificationBuilder.build());
          } else {
            _notificationHelper.managerNotify(0,    _notificationBuilder.getNotification());
          }
        }
        sendSamsungBroadcast((BaseFolioDownload<?>) message, 1000);
      } else {
        // Any other finished state, such as cancelled or failed, removes the notification.
        _notificationHelper.managerCancel(0);
        sendSamsungBroadcast((BaseFolioDownload<?>) message, _notificationProgress);
      }

      if(ex == null) {
        DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
      } else {
        DpsLog.d(LOG_CAT, ex, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
      }

      synchronized (_downloadDeque) {
        // Only a finished head advances the queue. Downloads that fail to start are dropped until
        // one runs or the deque is empty, where internalStart(null) is false and poll returns
        // null. For example, [done, cancelled X, paused Y] drops done and X, then resumes Y.
        if(message.equals(_downloadDeque.peek())) {
          BaseFolioDownload<?> download = _downloadDeque.poll();
          removeSignalHandlers(download);
          while (!internalStart(_downloadDeque.peek())) {
            if(_downloadDeque.poll() == null) {
              break;
            }
          }
        }
      }
      
      // Auto-open is tried after the queue has moved on, so the next download is already running.
      if(state.equals(OperationState.COMPLETED)) {
        Folio folio = (Folio) message.getOwner();
        DpsLog.d(LOG_CAT, "folio %s download is COMPLETED. try to auto open it", folio);
        tryOpenFolio(folio);
        
      }
    }
  };

  private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {

    // One handler instance is shared by every download, so this value deduplicates across all of
    // them, not per download.
    private int _lastProgress = -1;

    @Override
    public void onDispatch(Operation<FolioDownloadProgress> message) {

      int progress;
      FolioDownloadProgress download = message.getProgress();
      progress = (int) (download.getBytesDownloaded() * 1000.0 / download.getTotalBytes());

      if(progress != _lastProgress) {
        _lastProgress = progress;
        Folio folio = (Folio) message.getOwner();
        // A viewable folio gets a tappable notification while it is still downloading.
        if(folio != null && folio.isViewable()) {
          Intent notificationIntent = new Intent(_context, FolioActivity.class);
          notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          notificationIntent.putExtra("folioId", folio.getId());
          _notificationBuilder.setTicker(_resources.getString(R.string.notification_download_viewable));
          _notificationBuilder.setContentText(_resources.getString(R.string.notification_download_viewable));

          _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
          _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
          _notificationBuilder.setContentText(_resources.getString(R.string.notification_download_in_progress));
          _notificationBuilder.setOngoing(true);
          _notificationBuilder.setContentInfo(null);
          _notificationBuilder.setTicker(null);
          _notificationBuilder.setContentIntent(null);
          _notificationBuilder.setSmallIcon(R.drawable.ic_stat_downloading);
        }
        // Integer division shows 257 thousandths as "25%".
        _notificationBuilder.setContentInfo(progress / 10 + "%");
        sendNotification((Folio) message.getOwner(), progress, download.getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());
      }
    }
  };

  private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
    @Override
    public void onDispatch(Operation<FolioDownloadProgress> message) {
      if(message.isDone()) {
        // The handler detaches itself once the download is done, which balances the add in
        // monitor.
        message.getStateChangeSignal().remove(_stateChangeHandler);
      } else {
        OperationState state = message.getState();
        String folioName = ((BaseFolioDownload<?>) message).getFolioName();
        if(message.isActive()) {
          
          synchronized (_downloadDeque) {
            BaseFolioDownload<?> download = _downloadDeque.peek();
            if(message.equals(_downloadDeque.peek())) {
              DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
            } else {
              DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s] explicit", state, folioName);
              // A download that became active without being at the head was started from outside
              // the queue. The old head is paused, this download is moved to the front without
              // being duplicated, and it becomes the auto-open target.
              internalPause(download);
              if(_downloadDeque.contains((BaseFolioDownload<?>) message)) {
                _downloadDeque.remove((BaseFolioDownload<?>) message);
              }
              _downloadDeque.addFirst((BaseFolioDownload<?>) message);
              addSignalHandlers((BaseFolioDownload<?>) message);
              _mostRecentlyDownloaded = message.getOwner();

            }
          }
        } else if(message.isPaused()){
          DpsLog.d(DpsLogCategory.DOWNLOAD, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
          // Only a pause of the folio shown in notification 0 cancels the notification.
          if(_notificationFolio==message.getOwner()) {
            _notificationHelper.managerCancel(0);
            sendSamsungBroadcast((BaseFolioDownload<?>) message, _notificationProgress);
          }
        }
      }
    }
  };

  private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
    @Override
    public void onDispatch(final List<PropertyChange<Folio>> message) {
      for (PropertyChange<Folio> change : message) {
        // Watching the isViewable property lets a folio open as soon as it can be read, before its
        // download completes.
        if(change.getPropertyName().equals("isViewable")) {
          Folio folio = change.getChangedObject();
          DpsLog.d(LOG_CAT, "folio %s is VIEWABLE. try to auto open it", folio);
          tryOpenFolio(folio);
        }
      }
    }
  };
}
