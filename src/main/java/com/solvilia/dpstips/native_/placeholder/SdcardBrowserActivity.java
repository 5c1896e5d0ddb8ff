/*
 * Lets the user browse directories on external storage and open one as a folio. The path text in
 * _edit drives everything. Each edit calls setBaseDirectory, which re-lists the sorted
 * subdirectories under the storage root and refreshes the adapter. Tapping a row either opens that
 * directory through FolioOpenController, when it holds a Folio.xml entry, or writes the row's path
 * back into _edit, which triggers the same rebuild. BACK trims the last path segment through _edit
 * in the same way. The browsed path is static, so it carries over to the next instance of the
 * activity.
 */
package com.solvilia.dpstips.native_.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.library.FolioOpenController;
import com.solvilia.dpstips.native_.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SdcardBrowserActivity
    extends DpsActivity
{
    /**
     * Static, so the last browsed path survives activity recreation for as long as the process
     * lives; it is relative to the external storage root.
     */
    private static String _baseDirectory = "/";
    /**
     * Null until a listing first succeeds. It keeps its previous contents when a new path cannot
     * be listed.
     */
    private List<File> _folioDirectories = null;
    /**
     * Monitor held while buildDirectoryList replaces the list.
     */
    private Object _dataHandle = new Object();

    private FolioListView _listView = null;
    private FolioListAdapter _adapter = null;
    private FolioListLayout _view = null;

    /**
     * Created inside FolioListLayout.init, so it stays null until _view has been constructed.
     */
    private EditText _edit = null;
    private Button _backButton = null;

    @Inject
    TrackerService _trackerService;

    @Inject
    FolioOpenController _folioOpenController;

    /**
     * Injection runs in the constructor, so the tracker and folio controller are set before
     * onCreate builds any UI.
     */
    public SdcardBrowserActivity()
    {
        // Inject any dependencies
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keep the keyboard hidden when the activity starts
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must exist before setBaseDirectory, which calls notifyDataSetChanged on it.
        _adapter = new FolioListAdapter();

        // Lists the remembered path before any views exist.
        setBaseDirectory(_baseDirectory);
        _listView = new FolioListView(this);
        _listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                              ViewGroup.LayoutParams.MATCH_PARENT));
        // Building the layout creates _edit and _backButton, which the selection call below
        // depends on.
        _view = new FolioListLayout(this);
        _listView.setAdapter(_adapter);
        _view.addView(_listView);

        setContentView(_view);

        // Moves the cursor to the end of the remembered path.
        _edit.setSelection(_edit.getText().length());
    }

    /**
     * Every path change flows through here: once from onCreate and then on each text change in
     * _edit, including typing, BACK and row taps.
     */
    public void setBaseDirectory(String newDirectory)
    {
        _baseDirectory = newDirectory;
        buildDirectoryList();
        _adapter.notifyDataSetChanged();
    }

    private void buildDirectoryList()
    {
        synchronized (_dataHandle)
        {
            // The base is appended after a separator, so "Folios" and "/Folios" both name a
            // directory under the storage root.
            File folioDirectory = new File(Environment.getExternalStorageDirectory()
                                                      .getAbsolutePath() +
                                           "/" +
                                           _baseDirectory);
            if (folioDirectory.exists())
            {
                if (folioDirectory.isDirectory())
                {
                    // Returns null on an I/O error, and in that case the old list is kept.
                    File[] subDirectories = folioDirectory.listFiles();
                    if (subDirectories != null)
                    {
                        // The list is replaced only after a successful listing; a missing path or
                        // a plain file only logs, so the previous rows stay visible.
                        _folioDirectories = new ArrayList<File>();
                        for (File currentDirectory : subDirectories)
                        {
                            if (currentDirectory != null)
                            {
                                if (currentDirectory.isDirectory())
                                {
                                    // Plain files are skipped, so only subdirectories appear as
                                    // rows.
                                    _folioDirectories.add(currentDirectory);
                                }
                            }
                        }
                        // File's natural ordering compares path names, so rows appear in name
                        // order.
                        Collections.sort(_folioDirectories);
                    }
                }
                else
                {
                    DpsLog.e(DpsLogCategory.TEMPORARY, "Path is not a directory: %s", folioDirectory);
                }
            }
            else
            {
                DpsLog.e(DpsLogCategory.TEMPORARY, "Directory does not exist: %s", folioDirectory);
            }
        }
    }

    /**
     * Treats the directory as a folio when any entry is named Folio.xml in any letter case,
     * whether that entry is a file or a directory.
     */
    public void onFileSelected(File folio)
    {
        // See if this is a folio
        boolean isFolio = false;
        File[] subDirectories = folio.listFiles();
        if (subDirectories != null)
        {
            for (File currentDirectory : subDirectories)
            {
                if (currentDirectory != null)
                {
                    if ("Folio.xml".compareToIgnoreCase(currentDirectory.getName()) == 0)
                    {
                        isFolio = true;
                    }
                }
            }
        }

        // Take an action appropriate for the selected directory
        if (isFolio)
        {
            _folioOpenController.openFolio(folio);
        }
        else
        {
            // Strips the storage root so the path is relative to it; for example,
            // "<root>/Folios/Issue1" becomes "/Folios/Issue1". Setting the text fires the watcher,
            // which navigates into the directory.
            _edit.setText(folio.getAbsolutePath().replace(Environment.getExternalStorageDirectory()
                                                                    .getAbsolutePath(),
                                                          ""));
        }
    }

    public class FolioListView
        extends ListView
    {
        public FolioListView(Context context)
        {
            super(context);
            init();
        }

        private void init()
        {
            setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    if (_folioDirectories != null)
                    {
                        // Taps at positions outside the current list are ignored.
                        if ((position >= 0) &&
                            (position < (_folioDirectories.size())))
                        {
                            onFileSelected(_folioDirectories.get(position));
                        }
                    }
                }
            });
        }
    }

    public class FolioListLayout
        extends LinearLayout
    {
        public FolioListLayout(Context context)
        {
            super(context);
            init();
        }

        private void init()
        {
            setOrientation(LinearLayout.VERTICAL);

            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                          AbsListView.LayoutParams.MATCH_PARENT));

            LinearLayout horizontalContainer = new LinearLayout(getContext());
            horizontalContainer.setOrientation(LinearLayout.HORIZONTAL);
            horizontalContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                                              AbsListView.LayoutParams.WRAP_CONTENT));
            // Padding values are raw pixels, not density-scaled.
            horizontalContainer.setPadding(0, 20, 0, 20);

            _edit = new EditText(getContext());
            _edit.setBackgroundColor(Color.LTGRAY);
            // The text is set before the watcher is attached, so this initial value does not
            // trigger a second rebuild.
            _edit.setText(_baseDirectory);
            _edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            _edit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    if (s != null)
                    {
                        // Rebuilds on every keystroke. A partly typed path that does not exist
                        // only logs and keeps the old rows.
                        setBaseDirectory(s.toString());
                        // Keeps the cursor at the end after text is set by code, for example from
                        // BACK or a row tap.
                        _edit.setSelection(_edit.getText().length());
                    }
                }
            });

            _backButton = new Button(getContext());
            _backButton.setText("BACK");
            _backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            _backButton.setPadding(0, 20, 0, 20);
            _backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (_baseDirectory != null)
                    {
                        int lastSlashIndex = _baseDirectory.lastIndexOf('/');
                        // A slash at index 0 or no slash at all means there is no parent segment
                        // to remove, so the path falls back to "/".
                        if (lastSlashIndex > 0)
                        {
                            String newString;
                            // With a trailing slash, both the slash and the last segment are
                            // dropped: "/Folios/" becomes "/Folios", whose last slash is at 0, so
                            // the result is "". Without a trailing slash, "/Folios/Issue1" becomes
                            // "/Folios".
                            if (lastSlashIndex >= (_baseDirectory.length() - 1))
                            {
                                String truncString = _baseDirectory.substring(0, lastSlashIndex);
                                lastSlashIndex = truncString.lastIndexOf('/');
                                newString = truncString.substring(0, Math.max(lastSlashIndex, 0));
                            }
                            else
                            {
                                newString = _baseDirectory.substring(0, lastSlashIndex);
                            }
                            // Setting the text fires the watcher, which performs the actual
                            // navigation.
                            _edit.setText(newString);
                        }
                        else
                        {
                            _edit.setText("/");
                        }
                    }
                }
            });

            // The button is added first, so it sits to the left of the path field.
            horizontalContainer.addView(_backButton);
            horizontalContainer.addView(_edit);

            addView(horizontalContainer);
        }
    }

    public class FolioListAdapter
        extends BaseAdapter
    {
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView textView = null;

            // A view is built only for positions inside the current list.
            if (_folioDirectories != null)
            {
                if ((position >= 0) &&
                    (position < (_folioDirectories.size())))
                {
                    // A fresh TextView is created on every call; convertView is not reused.
                    textView = new TextView(parent.getContext());
                    textView.setLayoutParams(new ListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                                        AbsListView.LayoutParams.WRAP_CONTENT));

                    File currentFile = getItem(position);
                    if (currentFile != null)
                    {
                        textView.setText(currentFile.getName());

                        // See if this is actually a folio directory
                        File folioXmlFile = new File(currentFile.getAbsoluteFile() + "/Folio.xml");
                        if (folioXmlFile != null)
                        {
                            if (folioXmlFile.isFile())
                            {
                                textView.setBackgroundColor(Color.GREEN);
                            }
                        }
                    }

                    // Set the text size
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);

                    // Set padding
                    textView.setPadding(0, 20, 0, 20);
                }
            }

            return textView;
        }

        @Override
        public int getCount()
        {
            // Reports zero rows until a listing has succeeded.
            return ((_folioDirectories == null)
                    ? 0
                    : _folioDirectories.size());
        }

        @Override
        public File getItem(int position)
        {
            File folioDirectory = null;

            if (_folioDirectories != null)
            {
                if ((position >= 0) &&
                    (position < (_folioDirectories.size())))
                {
                    folioDirectory = _folioDirectories.get(position);
                }
            }

            return folioDirectory;
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports the same id of 0.
            return 0;
        }
    }
}
