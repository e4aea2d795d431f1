/*
 * Supplies song rows from one of two sources. loadSongs queries the media store for files ending
 * in mp3, wav, aac or mp4, and listFolder lists the plain files of one folder. Both fill allNames
 * and allPaths as parallel lists. The visible lists hold what is shown, and the filter always
 * replaces names and paths together, so a row position resolves to its file through getPath.
 * getView draws the row at selectedPosition highlighted.
 */
package com.dortalix.soundfontpiano;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class SongFileAdapter extends ArrayAdapter<String> implements Filterable {
    ContentResolver resolver;
    String[] extensions;
    Cursor cursor;
    /**
     * A row position among the visible rows; -1 means no row is highlighted.
     */
    int selectedPosition = -1;

    /**
     * The full set, where index i of allNames belongs to index i of allPaths; the visible pair
     * below follows the same rule.
     */
    ArrayList<String> allNames = new ArrayList<String>();
    ArrayList<String> visibleNames = new ArrayList<String>();
    ArrayList<String> allPaths = new ArrayList<String>();
    ArrayList<String> visiblePaths = new ArrayList<String>();

    LayoutInflater inflater;
    public SongFileAdapter(Context context, int resource) {
        super(context, resource);
        resolver = context.getContentResolver();
        extensions = new String[4];
        inflater = LayoutInflater.from(context);
        extensions[0] = "mp3";
        extensions[1] = "wav";
        extensions[2] = "aac";
        extensions[3] = "mp4";
    }

    /**
     * Fills the caller's paths list in step with the returned names. An empty constraint copies
     * the full set.
     */
    ArrayList<String> filterNames(CharSequence constraint, ArrayList<String> paths) {
        ArrayList<String> result = new ArrayList<String>();
        // New lists on each filter run: the visible ones change only when published.
        String[] keywords;

        if (constraint == null || constraint.length() == 0) {
            for (int i = 0; i < allNames.size(); i++) {
                result.add(allNames.get(i));
                paths.add(allPaths.get(i));
            }
            return result;
        }

        // Tracks the position in allPaths that pairs with name i, so a matching name adds the path
        // at the same index and paths keeps the order of the result.
        int pathIndex = 0;

        for(int i = 0; i < allNames.size(); i++) {
            String name = allNames.get(i);
            // A null name stops the scan, so no names after it are matched.
            if(name == null) break;
            String words = constraint.toString().toLowerCase();
            words = normalizeTurkish(words);
            // Every keyword must appear in the lowercased name: "love song" matches "My Love
            // Song.mp3", but "love rock" does not. A double space yields an empty keyword that
            // matches any name, and a constraint made only of spaces splits to no keywords at all,
            // which leaves matched false for every name.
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
                if(allPaths.size() > pathIndex)
                    paths.add(allPaths.get(pathIndex));
            }
            pathIndex++;
        }
        return result;
    }
    /**
     * Returns an empty string for a position beyond the visible paths.
     */
    public String getPath(int index) {
        if(visiblePaths.size() > index)
            return visiblePaths.get(index);
        return "";
    }
    /**
     * Replaces six HTML character references with plain letters, and is applied to both the
     * keywords and the names before comparing them.
     */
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
     * Creates the folder if it is missing and lists only non-directory entries. It then makes the
     * visible lists the same objects as the full ones, so a later clear of the full lists empties
     * them too. If the listing fails, it returns early without reassigning the visible lists.
     */
    public ArrayList<String> listFolder(String folder) {
        File dir = new File(folder);
        if(!dir.exists()) dir.mkdirs();

        allNames.clear();
        allPaths.clear();

        File[] list = dir.listFiles();
        if(list == null) return allNames;

        for(int i = 0; i < list.length; i++)
            if(!list[i].isDirectory()) {
                allNames.add(list[i].getName());
                allPaths.add(list[i].getAbsolutePath());
            }
        visibleNames = allNames;
        visiblePaths = allPaths;
        return visibleNames;
    }

    public ArrayList<String> loadSongs() {
        ArrayList<String> ext = new ArrayList<String>();

        // Builds one LIKE clause per extension, e.g. "((_DATA LIKE ?) OR (_DATA LIKE ?) ...)",
        // with arguments "%.mp3", "%.wav" and so on. The length check skips " OR " before the
        // first clause, when the query holds only "(".
        StringBuilder query = new StringBuilder();
        query.append("(");

        allNames.clear();
        allPaths.clear();
        // New lists, as listFolder may have made the visible lists the full ones.
        visibleNames = new ArrayList<String>();
        visiblePaths = new ArrayList<String>();
        for(String extension : extensions) {
            ext.add("%." + extension);
            if(query.length() > 1)
                query.append(" OR ");
            query.append("(_DATA LIKE ?)");
        }
        query.append(")");

        String[] cols = {MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.DISPLAY_NAME};
        String[] selectionArgs = ext.toArray(new String[ext.size()]);
        try {
            // Rows with no display name are skipped. Any exception is swallowed, which keeps
            // whatever rows were read before it.
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    cols, query.toString(), selectionArgs, null);
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    String name = cursor.getString(1);
                    if (name != null) {
                        allNames.add(name);
                        visibleNames.add(name);
                        visiblePaths.add(path);
                        allPaths.add(path);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return allNames;
    }

    /**
     * Overrides ArrayAdapter's own count, which stays empty here, so the list sizes itself from
     * visibleNames.
     */
    public int getCount() {
        return visibleNames == null? 0 : visibleNames.size() ;
    }

    private class ViewHolder {
        TextView nameView;
    }

    public Filter getFilter() {
        // A new Filter is made on each call. performFiltering packs {names, paths} in that order,
        // and publishResults must unpack them in the same order.
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint,
                                          Filter.FilterResults results) {
                // Replaces the visible names and their paths together, on the UI thread.
                visibleNames = (ArrayList<String>) ((Object[]) results.values)[0];
                visiblePaths = (ArrayList<String>) ((Object[]) results.values)[1];
                notifyDataSetChanged();
            }

            protected Filter.FilterResults performFiltering(
                    CharSequence constraint) {
                ArrayList<String> paths = new ArrayList<String>();
                ArrayList<String> filteredArray = filterNames(constraint, paths);
                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = new Object[] {filteredArray, paths};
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
            String name = visibleNames.get(position);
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
