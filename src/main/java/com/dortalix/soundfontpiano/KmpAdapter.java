/*
 * Backs a list of .kmp files for a list view. The constructor fills names and allFiles from the
 * KMP folder on external storage. refresh() rescans the whole storage tree, registers each hit as
 * an instrument in ControlMenuView and shows that list. getFilter matches space-separated words
 * against names and publishes the matching files into shownFiles. getCount and getView read
 * shownFiles, while getFile indexes allFiles.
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

public class KmpAdapter extends ArrayAdapter<String> implements Filterable {

	/**
	 * File names from the KMP folder, added in step with allFiles so that entry i of each refers
	 * to the same file.
	 */
	ArrayList<String> names;
	ArrayList<File> allFiles;
	/**
	 * The rows currently displayed. A filter result or refresh() replaces the whole list
	 * reference.
	 */
	ArrayList<File> shownFiles;
	/**
	 * The row drawn with the selected background in getView; -1 matches no row.
	 */
	int selectedPosition = -1;
	String[] extensions;
	LayoutInflater inflater;

	public KmpAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		SoundfontApplication.instance.init();
		names = new ArrayList<>();
		shownFiles = new ArrayList<>();
		allFiles = new ArrayList<>();
		context.getContentResolver();
		extensions = new String[1];
		inflater = LayoutInflater.from(context);
		extensions[0] = "kmp";
		// Only the top level of this folder is read, since loadNamesFrom does not descend into
		// subfolders.
		String filePath = Environment.getExternalStorageDirectory() + "/KMP/";
		loadNamesFrom(new File(filePath));

	}

	/**
	 * Walks dir depth-first. Each file ending in exactly .KMP or .kmp (a mixed case such as .Kmp
	 * does not match) is appended to allFiles and registered under its file name.
	 */
	public void findKmpFiles(File dir) {
		File[] files = dir.listFiles();
		// A directory that cannot be listed gives null and is skipped.
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory())
					findKmpFiles(files[i]);
				else {
					if (files[i].getName().endsWith(".KMP")
							|| files[i].getName().endsWith(".kmp")) {
						this.allFiles.add(files[i]);
						String name = files[i].getName();
						ControlMenuView.instance.addInstrument(name, 5, false,
								false, SampleFileType.KMP_FILE);
					}
				}
			}
		}
	}

	/**
	 * Keeps each name whose lower-cased text contains every space-separated word of the
	 * constraint, and appends the allFiles entry at the same index. Example: "grand pi" splits
	 * into "grand" and "pi", and both occur in "Grand Piano.kmp" lowercased, so that name and its
	 * file are kept.
	 */
	ArrayList<String> filterNames(CharSequence constraint, ArrayList<File> files) {
		ArrayList<String> ret = new ArrayList<>();
		// files comes in empty, so it ends up holding only the files matched in this call.
		if (constraint == null || constraint.length() == 0) {
			for (int i = 0; i < names.size(); i++)
				ret.add(names.get(i));
			files.addAll(allFiles);
			return ret;
		}

		String constr = normalizeTurkish(constraint.toString().toLowerCase());
		int fileIdx = 0;
		for (int i = 0; i < names.size(); i++) {
			String s = names.get(i);
			// A null name ends the scan, so no later name is checked.
			if (s == null)
				break;
			// Doubled spaces produce an empty part, and every string contains the empty string, so
			// such parts never reject a name.
			String[] parts = constr.split(" ");
			String lower = s.toLowerCase();
			boolean matches = parts.length > 0;
			for (int j = 0; j < parts.length; j++) {
				lower = normalizeTurkish(lower);
				if (!lower.contains(parts[j])) {
					matches = false;
					break;
				}
			}

			if (matches) {
				ret.add(s);
				// When allFiles is shorter than names, the name is still returned, but no file is
				// added for it.
				if (allFiles.size() > fileIdx) {
					files.add(allFiles.get(fileIdx));
				}
			}
			// fileIdx advances for every name, matched or not, so it stays equal to i.
			fileIdx++;
		}
		return ret;

	}

	/**
	 * Indexes the full unfiltered allFiles; a position at or past its size gives null.
	 */
	public File getFile(int position) {
		if (position < allFiles.size())
			return allFiles.get(position);
		return null;
	}

	/**
	 * Adds only regular files directly inside directory whose path ends in .kmp in any letter
	 * case. A missing or unreadable directory leaves both lists unchanged.
	 */
	public void loadNamesFrom(File directory) {
		File[] filelist = directory.listFiles();
		if (filelist == null)
			return;
		for (File file : filelist) {
			if (!file.isFile()) {
				continue;
			}
			String path = file.getPath();
			String lowercasePath = path.toLowerCase();
			if (lowercasePath.endsWith(".kmp")) {
				names.add(file.getName());
				allFiles.add(file);
			}
		}
	}

	/**
	 * Maps HTML entity spellings of Turkish letters to their ASCII base letter, for example
	 * "&ouml;" becomes "o".
	 */
	String normalizeTurkish(String s) {
		s = s.replace("&ccedil;", "c");
		s = s.replace("&#x11f;", "g");
		s = s.replace("&#x131;", "i");
		s = s.replace("&ouml;", "o");
		s = s.replace("&#x15f;", "s");
		s = s.replace("&uuml;", "u");
		return s;
	}

	public void refresh() {
		// Drops the KMP folder's files the constructor listed: the list's rows are the instruments
		// this scan registers, so getFile(row) must index the scan's files alone.
		allFiles.clear();
		findKmpFiles(Environment.getExternalStorageDirectory());
		// shownFiles now shares the allFiles list, so the clear() in the next refresh empties the
		// shown rows as well until the scan refills them.
		shownFiles = allFiles;
	}

	@Override
	public int getCount() {
		if (shownFiles == null)
			return 0;
		return shownFiles.size();
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// A new list, shown only once published on the UI thread.
				ArrayList<File> files = new ArrayList<>();
				// Only the files list is used; the returned names are discarded.
				filterNames(constraint, files);
				FilterResults res = new FilterResults();
				res.values = files;
				return res;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// The cast holds because performFiltering stores an ArrayList<File> in values on
				// every call.
				shownFiles = (ArrayList<File>) results.values;
				notifyDataSetChanged();
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row view is inflated only when none is recycled; the holder caches the label so reused
		// rows skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.song_item, parent, false);
			holder = new ViewHolder();
			holder.label = (TextView) convertView
					.findViewById(R.id.textViewItemName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Any exception while filling the row is printed, and the view is returned as it stands.
		try {
			File item = shownFiles.get(position);
			String name = item.getName();
			holder.label.setText(name.toString());

			if (position == selectedPosition) {
				holder.label.setBackgroundResource(R.drawable.button_selected);
				convertView.setBackgroundResource(R.drawable.button_selected);

			} else {
				// A transparent background clears the highlight that a recycled row may still
				// carry.
				holder.label.setBackgroundColor(Color.argb(0, 0, 0, 0));
				convertView.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return convertView;
	}

	private class ViewHolder {
		TextView label;
	}

}
