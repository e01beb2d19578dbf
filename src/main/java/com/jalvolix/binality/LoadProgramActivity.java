/*
 * Lets the user walk the filesystem from the root, showing directories and .xml files, and returns
 * the absolute path of the chosen file to the caller in the "filename" extra. browseTo either
 * lists a directory into directoryEntries and the list adapter, or, given anything that is not a
 * directory, finishes with RESULT_OK. onListItemClick maps a tapped row back to its entry and
 * resolves it against currentDirectory.
 */
package com.jalvolix.binality;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

///////////////////////////////////////////////////////////////////////////////////////////////////

public class LoadProgramActivity extends ListActivity
{
    private List<String> directoryEntries = new ArrayList<String>();
    /**
     * The directory last listed; tapped names are resolved relative to it.
     */
    private File currentDirectory = new File("/");
    
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void browseTo(final File aDirectory){
        if (aDirectory.isDirectory()) {
        	currentDirectory = aDirectory;
        	// listFiles can return null, for example for an unreadable directory, and then only
        	// ".." is listed.
        	File[] files = aDirectory.listFiles();
            directoryEntries.clear();
            // ".." is offered everywhere except at the root.
            if (currentDirectory.getParent() != null)
                directoryEntries.add("..");
            if(files != null) {
                for (File file : files) {
                    if (!file.isHidden() &&
                        (file.isDirectory() || file.getName().endsWith(".xml")))
                        directoryEntries.add(file.getName());
                }
            } 
            // Plain string order; ".." usually sorts ahead of names starting with letters or
            // digits.
            Collections.sort(directoryEntries);
            ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this,
            		R.layout.row,
            		R.id.label,
            		directoryEntries);
            setListAdapter(directoryList);
        }
        else {
        	// Any entry that is not a directory ends the picker and returns its path.
        	Intent data = new Intent();
        	String path = aDirectory.getAbsolutePath();
        	data.putExtra("filename", path);
		    setResult(Activity.RESULT_OK, data);
        	this.finish();
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        browseTo(new File("/"));
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id){
        // With an ArrayAdapter the id equals the row position, which indexes directoryEntries.
        String filename = directoryEntries.get((int)id);
        if (filename == "..") {
            if (currentDirectory.getParent() != null)
                browseTo(currentDirectory.getParentFile());
        }
        else {
        	File clickedFile = new File(currentDirectory.getAbsolutePath() + "/" + filename);
            if (clickedFile != null)
                browseTo(clickedFile);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
}

///////////////////////////////////////////////////////////////////////////////////////////////////
