/*
 * Shows a dialog listing storage locations and saves the tapped one as the selected location. The
 * constructor injects the four services from the application graph, so they are set before any
 * lifecycle callback runs. The list is filled by refreshUi, which runs once the activity exists
 * and again whenever the storage-changed signal fires. refreshUi reads the locations on the
 * background executor and hands the new list to the adapter on the UI thread. A tap on an enabled
 * row writes the choice into StorageUtils and closes the dialog.
 */
package com.solvilia.dpstips.native_.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.PreferencesService;
import com.solvilia.dpstips.native_.utils.StorageLocation;
import com.solvilia.dpstips.native_.utils.StorageUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	@Inject BackgroundExecutor _executor;
	@Inject StorageUtils _storageUtils;
	@Inject FileUtils _fileUtils;
	@Inject PreferencesService _preferencesService;
	
	public StorageSelectorFragment() {
		// Inject ourselves
		MainApplication.getApplication().getApplicationGraph().inject(this);	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handler calls refreshUi, so a change in storage while the dialog is open reloads the
		// list.
		_storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The first load runs here rather than in onCreate because the UI-thread step needs
		// getActivity().
		refreshUi();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ListView listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_storage_selector_list, null);
		// The adapter reports zero rows until the first refreshUi finishes, so the dialog can open
		// with an empty list.
		listView.setAdapter(_storageAdapter);
		listView.setOnItemClickListener(this);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(R.string.storage_selector_title);
		dialogBuilder.setView(listView);

		AlertDialog dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		// Rows for which isEnabled returns false cannot be clicked in a ListView, so only writable
		// locations reach this point.
		StorageLocation item = (StorageLocation) _storageAdapter.getItem(position);
		// The internal location is stored as a null volume id and a null capacity. Any other
		// location stores its own volume id and total bytes.
		if (item.isInternal()) {
			_storageUtils.setSelectedLocationVolumeId(null);
			_storageUtils.setSelectedLocationCapacity(null);
		} else {
			_storageUtils.setSelectedLocationVolumeId(item.getVolumeId());
			_storageUtils.setSelectedLocationCapacity(item.getTotalBytes());
		}
		dismiss();
		
	}

	private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {

		@Override
		public void onDispatch(Void value) {
			refreshUi();
		}
	};
	
	private void refreshUi() {
		// Locations are read on the background executor. The list swap and the adapter
		// notification are posted back to the UI thread.
		_executor.execute(new Runnable() {
			
			@Override
			public void run() {
				final List<StorageLocation> locations = _storageUtils.getLocations();

				// isAdded() is checked before getActivity() is used, because the task may finish
				// after the fragment has been detached.
				if (isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// _locations is replaced and the adapter notified in the same
							// UI-thread step, so getCount and getItem never see a list the
							// ListView was not told about.
							_locations = locations;
							_storageAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Null until the first load finishes. getCount treats null as an empty list, so getItem is not
	 * reached before then.
	 */
	private List<StorageLocation> _locations;
	
	BaseAdapter _storageAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in their tag, so the three findViewById
			// lookups run only when a row view is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_storage_selector_list_item, parent, false);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.storage_selector_title);
				holder.sizeView = (TextView) convertView.findViewById(R.id.storage_selector_size);
				holder.radioButton = (RadioButton) convertView.findViewById(R.id.storage_selector_radio);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			StorageLocation item = (StorageLocation) getItem(position);
			if (item.isInternal()) {
				holder.titleView.setText(R.string.storage_selector_item_internal_title);
			}
			else {
				// The format string gets the two parts returned by getReadableFileSize for the
				// total size.
				holder.titleView.setText(String.format(
						getResources().getString(R.string.storage_selector_item_external_title),
						_fileUtils.getReadableFileSize(item.getTotalBytes()).first,
						_fileUtils.getReadableFileSize(item.getTotalBytes()).second));
			}
			
			// Writable locations show their free space at full opacity. Others show the
			// insufficient-space text at 0.4 opacity and are also disabled through isEnabled.
			if (item.canWrite()) {
				holder.sizeView.setText(
						String.format(getResources().getString(R.string.storage_selector_item_size),
						_fileUtils.getReadableFileSize(item.getFreeBytes()).first,
						_fileUtils.getReadableFileSize(item.getFreeBytes()).second));
				convertView.setAlpha(1.0f);
			} else {
				holder.sizeView.setText(getResources().getString(R.string.storage_selector_item_insufficient_space_title));
				convertView.setAlpha((float)0.4);
			}
			
			// Objects.equal treats two nulls as equal, so an item whose volume id is null is
			// checked while no volume id is selected.
			if (Objects.equal(item.getVolumeId(), _storageUtils.getSelectedLocationVolumeId())) {
				// Both branches set the radio button, so a recycled row never keeps a checked
				// state from an earlier position.
				holder.radioButton.setChecked(true);
			}
			else {
				holder.radioButton.setChecked(false);
			}
			
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so ids change whenever the list is replaced.
			return position;
		}

		@Override
		public Object getItem(int position) {
			return _locations.get(position);
		}

		@Override
		public int getCount() {
			return _locations == null ? 0 : _locations.size();
		}
		
		@Override
		public boolean isEnabled(int position) {
			StorageLocation item = (StorageLocation) getItem(position);
			return item.canWrite();
		}
		
	};
	
	class ViewHolder { 
		TextView titleView; 
		TextView sizeView;
		RadioButton radioButton;
	}
	
}
