package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lb.myapp.lbochs.Lbochs;

/**
 * Dialog browsing the folders for a file (or, in folder mode, a folder). Folders come first,
 * shown with a trailing "/"; ".." goes up.
 */
public class FileChooser extends AlertDialog.Builder {

	/**
	 * Receives the chosen file or folder
	 */
	public interface OnFileSelected {
		void onSelected(File f);
	}

	/**
	 * If set, only the file of that name is listed
	 */
	public String fileFilter;

	/**
	 * Lists folders only; a "Select" button picks the current folder
	 */
	public boolean folderMode;

	public Drawable fileIcon, headerIcon;

	public OnFileSelected onFileSelected;

	/**
	 * Called when the chooser is cancelled
	 */
	public DialogInterface.OnCancelListener onCancel;

	private final Activity activity;

	private final String title;

	private String[] extensions;

	private File folder;

	private final ArrayAdapter<String> rows;

	/**
	 * Constructor
	 */
	public FileChooser(final Activity activity, final File start, final String title) {
		super(activity);
		this.activity = activity;
		this.title = title;
		folder = start.getAbsoluteFile();
		while (!folder.isDirectory() && folder.getParentFile() != null)
			folder = folder.getParentFile();
		rows = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final TextView row = (TextView) super.getView(position, convertView, parent);
				row.setCompoundDrawablesWithIntrinsicBounds(
						getItem(position).endsWith("/") || getItem(position).equals("..") ? null : fileIcon,
						null, null, null);
				return row;
			}
		};
	}

	/**
	 * Lists only files ending with one of the extensions (case ignored)
	 */
	public void setExtensions(final String[] exts) {
		extensions = exts;
	}

	/**
	 * Returns the path as the config writes it: relative to the working dir when inside it
	 */
	public String toConfigPath(final File f) {
		return activity instanceof Lbochs ? ((Lbochs) activity).stripWorkingDir(f.getAbsolutePath())
				: f.getAbsolutePath();
	}

	public void open() {
		list();
		setTitle(title != null ? title : folder.getPath());
		setIcon(headerIcon);
		setAdapter(rows, null);
		setOnCancelListener(onCancel);
		setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel());
		if (folderMode)
			setPositiveButton("Select", (d, which) -> onFileSelected.onSelected(folder));
		final AlertDialog dialog = show();
		// Replaces the list's own listener, which would close the dialog
		dialog.getListView().setOnItemClickListener((parent, view, position, id) -> {
			final String name = rows.getItem(position);
			final File f = name.equals("..") ? folder.getParentFile() : new File(folder, name);
			if (f.isDirectory()) {
				folder = f;
				list();
				if (title == null)
					dialog.setTitle(folder.getPath());
			}
			else {
				dialog.dismiss();
				onFileSelected.onSelected(f);
			}
		});
	}

	private void list() {
		final List<String> folders = new ArrayList<String>();
		final List<String> files = new ArrayList<String>();
		final File[] entries = folder.listFiles();
		if (entries != null)
			for (File f : entries) {
				if (f.isDirectory())
					folders.add(f.getName() + "/");
				else if (!folderMode && accepts(f.getName()))
					files.add(f.getName());
			}
		Collections.sort(folders, String.CASE_INSENSITIVE_ORDER);
		Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
		rows.clear();
		if (folder.getParentFile() != null)
			rows.add("..");
		rows.addAll(folders);
		rows.addAll(files);
	}

	private boolean accepts(final String name) {
		if (fileFilter != null)
			return name.equals(fileFilter);
		if (extensions == null)
			return true;
		for (String ext : extensions)
			if (name.toLowerCase().endsWith(ext.toLowerCase()))
				return true;
		return false;
	}
}
