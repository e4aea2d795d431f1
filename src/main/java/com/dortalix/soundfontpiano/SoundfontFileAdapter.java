/*
 * Finds soundfont files by walking external storage recursively, keeps them sorted, and shows them
 * by file name. allNames is built from allFiles so that the same index refers to the same file.
 * The filter publishes only the matching File list, which both visibleFiles and filteredFiles then
 * point to, so getFilePath and getView agree on positions.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class SoundfontFileAdapter extends ArrayAdapter<String> implements Filterable {
    String[] extensions;
    int selectedPosition = -1;
    ArrayList<String> allNames = new ArrayList<String>();
    /**
     * Drives the row count and the row names; filteredFiles always holds the same list for path
     * lookups.
     */
    ArrayList<File> visibleFiles = new ArrayList<File>();
    ArrayList<File> allFiles = new ArrayList<File>();
    ArrayList<File> filteredFiles = new ArrayList<File>();

    LayoutInflater inflater;
    public SoundfontFileAdapter(Context context, int resource) {
        super(context, resource);
        new ArrayList<String>();
        context.getContentResolver();
        extensions = new String[1];
        inflater = LayoutInflater.from(context);
        extensions[0] = "sf2";
    }

    /**
     * Depth-first: it descends into each subdirectory before going on. A directory whose listing
     * returns null is skipped. Only the exact suffixes ".sf2" and ".SF2" are accepted, so a file
     * ending in ".Sf2" is not.
     */
    public void scanDirectory(final File dir) {
        File[] files = dir.listFiles();
        if(files != null && files.length > 0) {
            int i = 0;
            for(i = 0; i< files.length; i++) {
                if (files[i].isDirectory())
                    scanDirectory(files[i]);
                else {
                    if(files[i].getName().endsWith(".SF2") || files[i].getName().endsWith(".sf2"))
                    allFiles.add(files[i]);
                }
            }
        }
    }
    /**
     * Uses the same keyword matching as the song list. The filter in this class keeps only the
     * files list and discards the names it returns.
     */
    ArrayList<String> filterNames(CharSequence constraint, ArrayList<File> files) {
        ArrayList<String> result = new ArrayList<String>();
        String[] keywords;

        if (constraint == null || constraint.length() == 0) {
            for (int i = 0; i < allNames.size(); i++) {
                result.add(allNames.get(i));
                files.add(allFiles.get(i));
            }
            return result;
        }

        int fileIndex = 0;

        for(int i = 0; i < allNames.size(); i++) {
            String name = allNames.get(i);
            if(name == null) break;
            String words = constraint.toString().toLowerCase();
            words = normalizeTurkish(words);
            keywords = words.split(" ");
            name = name.toLowerCase();
            boolean matched = false;
            for (int j = 0; j < keywords.length; j++) {
                name = normalizeTurkish(name);
                matched = name.contains(keywords[j]);
                if (!matched) break;
            }

            if (matched) {
                result.add(allNames.get(i));
                if(allFiles.size() > fileIndex)
                    files.add(allFiles.get(fileIndex));
            }
            fileIndex++;
        }
        return result;
    }

    /**
     * Returns an empty string for a position beyond the filtered files.
     */
    public String getFilePath(int index) {
        if(filteredFiles.size() > index)
            return filteredFiles.get(index).getAbsolutePath();
        return "";
    }

    String normalizeTurkish(String src) {
        String output = src;
        output = output.replace("&ccedil;", "c");
        output = output.replace("&#x11f;", "g");
        output = output.replace("&#x131;", "i");
        output = output.replace("&ouml;", "o");
        output = output.replace("&#x15f;", "s");
        output = output.replace("&uuml;", "u");
        return output;
    }
    public void setSelectedPosition(int index) {
        selectedPosition = index;
    }

    /**
     * Sorting allFiles by full path comes before building allNames, which keeps the two lists
     * aligned. The method does not notify the adapter, and the visible lists become the full list
     * itself.
     */
    public void loadFiles() {
        File dir = Environment.getExternalStorageDirectory();
        allFiles.clear();
        scanDirectory(dir);
        Collections.sort(allFiles);
        allNames.clear();
        for (File file : allFiles)
            allNames.add(file.getName());
        visibleFiles = allFiles;
        filteredFiles = allFiles;
    }

    /**
     * Overrides ArrayAdapter's count, which stays empty here, so the row count follows
     * visibleFiles.
     */
    public int getCount() {
        return visibleFiles == null? 0 : visibleFiles.size() ;
    }

    private class ViewHolder {
        TextView nameView;
    }

    public Filter getFilter() {
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint,
                                          Filter.FilterResults results) {
                // The files found are shown and looked up on the UI thread alone.
                visibleFiles = (ArrayList<File>) results.values;
                filteredFiles = visibleFiles;
                notifyDataSetChanged();
            }

            protected Filter.FilterResults performFiltering(
                    CharSequence constraint) {
                // Only the files list is published; the name list built by filterNames is dropped.
                ArrayList<File> files = new ArrayList<File>();
                filterNames(constraint, files);
                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = files;
                return filterResults;
            }
        };
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate( R.layout.song_item, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.textViewItemName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // The row text is taken from the File's name, so no name list is needed for drawing.
            String name = visibleFiles.get(position).getName();
            holder.nameView.setText(name.toString());
            if (position != selectedPosition) {
                holder.nameView.setBackgroundColor(Color.argb(0, 0, 0, 0));
                convertView.setBackgroundColor(Color.argb(0, 0, 0, 0));
            } else {
                holder.nameView.setBackgroundResource(R.drawable.button_selected);
                convertView.setBackgroundResource(R.drawable.button_selected);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return convertView;
    }
}
