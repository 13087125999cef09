/*
 * Shows a directory browser in an AlertDialog that starts under external storage, and hands the
 * chosen path to a DirectorySelectedListener. openDirectory builds pathStack from the root down to
 * the opened folder and fills currentEntries, which is the list the dialog's adapter displays.
 * Tapping an entry pushes its path and refills currentEntries in place, the back key pops one
 * level, and OK reports the top of the stack. The adapter holds the currentEntries object itself,
 * so the listeners must change that list rather than replace it, then call notifyDataSetChanged.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A simple directory chooser. <br>
 * 
 * Whenever the directory is chosen, the {@link DirectorySelectedListener} will
 * be notified.
 */
public class DirectoryPicker {
	public interface DirectorySelectedListener {
		public void onSelected(String path);
	}

	private Context context;
	private String rootPath = "";
	/**
	 * Paths from the root (index 0) to the folder now shown (last index); it is never empty while
	 * a dialog is open.
	 */
	private List<String> pathStack = new ArrayList<String>();
	/**
	 * This is the same list object given to the adapter in buildDialog, so its contents are edited
	 * in place.
	 */
	private List<String> currentEntries = null;
	private TextView titleView;
	DirectorySelectedListener listener = null;

	public DirectoryPicker(final Context context,
			final DirectorySelectedListener listener) {
		this.context = context;
		this.rootPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		this.listener = listener;
	}

	/**
	 * No item is preselected (-1), and the dialog cannot be cancelled, so it closes only through
	 * OK or Cancel.
	 */
	private AlertDialog.Builder buildDialog(String title, List<String> listItems,
			DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		titleView = new TextView(context);
		titleView.setTextAppearance(context, android.R.style.TextAppearance_Large);
		titleView.setTextColor(context.getResources().getColor(android.R.color.white));
		titleView.setGravity(Gravity.CENTER_HORIZONTAL	| Gravity.CENTER_VERTICAL);
		dialogBuilder.setCustomTitle(titleView);
		titleView.setText(title);
		dialogBuilder.setSingleChoiceItems(createAdapter(listItems),
				-1, onClickListener);
		dialogBuilder.setCancelable(false);
		return dialogBuilder;
	}

	/**
	 * Rows wrap to as many lines as the name needs instead of being cut off with an ellipsis.
	 */
	private ArrayAdapter<String> createAdapter(List<String> items) {
		return new ArrayAdapter<String>(context,
				android.R.layout.select_dialog_item, android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);

				if (view instanceof TextView) {
					TextView tv = (TextView) view;
					ViewGroup.LayoutParams params = tv.getLayoutParams();
					params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					tv.setEllipsize(null);
				}

				return view;
			}
		};
	}

	/**
	 * Returns only subdirectory names, sorted. A missing path or a non-directory gives an empty
	 * list, and any exception while listing is swallowed, which keeps the names collected so far.
	 */
	private List<String> listDirectories(final String path) {
		final List<String> dirs = new ArrayList<String>();

		try {
			File dir = new File(path);

			if (!dir.exists() || !dir.isDirectory())
				return dirs;

			for (File file : dir.listFiles()) {
				if (!file.isDirectory())
					continue;

				dirs.add(file.getName());
			}
		} catch (Exception e) {
		}

		// String.compareTo orders by character code, so upper-case names come before lower-case
		// ones: "Zed" sorts ahead of "alpha".
		Collections.sort(dirs, new Comparator<Object>() {
			protected int compareStrings(final String lhs, final String rhs) {
				return lhs.compareTo(rhs);
			}

			@Override
			public int compare(final Object lhs, final Object rhs) {
				return compareStrings((String) lhs, (String) rhs);
			}
		});

		return dirs;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// PUBLIC
	// ///////////////////////////////////////////////////////////////////////////

	public void openRoot() {
		openDirectory(rootPath);
	}

	public void openDirectory(final String path) {

		String ph = path;

		File directory = new File(ph);
		if (!directory.exists() || !directory.isDirectory())
			// bad directory!
			ph = rootPath;

		pathStack.clear();

		try {
			final String rootCanonical = new File(rootPath).getCanonicalPath();

			String currentPath = new File(ph).getCanonicalPath();

			// Walks up from the canonical folder to the root, inserting each level at the front:
			// root /sdcard and folder /sdcard/DCIM/Camera give [/sdcard, /sdcard/DCIM,
			// /sdcard/DCIM/Camera].
			while (!currentPath.equals(rootCanonical)) {
				pathStack.add(0, currentPath);
				currentPath = new File(currentPath).getParent();
			}

			pathStack.add(0, rootCanonical);

			currentEntries = listDirectories(ph);
		} catch (IOException e) {
			// If a canonical path cannot be resolved, no dialog is shown and the listener is not
			// called.
			return;
		}

		class DirectoryClickListener implements
				DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Builds the child path from the top of the stack and the tapped name, for example
				// /sdcard/DCIM + "/" + Camera.
				String path = pathStack.get(pathStack.size() - 1) + "/"
						+ ((AlertDialog) dialog).getListView().getAdapter()
								.getItem(which);
				pathStack.add(path);
				currentEntries.clear();
				currentEntries.addAll(listDirectories(path));
				titleView.setText(path);
				((ArrayAdapter<String>) ((AlertDialog) dialog).getListView()
						.getAdapter()).notifyDataSetChanged();
			}

		}

		AlertDialog.Builder dialogBuilder = buildDialog(ph, currentEntries,
				new DirectoryClickListener());

		dialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							// Reports the folder now shown, which is the starting folder if the
							// user never moved.
							String p = pathStack.get(pathStack.size() - 1);
							listener.onSelected(p);
						}
					}
				}).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		final AlertDialog dirsDialog = dialogBuilder.create();

		// back key navigates to the parent directory
		dirsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					// At the root there is nothing to pop. Returning false leaves the key to
					// default handling, which does not close a non-cancelable dialog.
					if (pathStack.size() == 1)
						return false;
					pathStack.remove(pathStack.size() - 1);
					String p = pathStack.get(pathStack.size() - 1);
					currentEntries.clear();
					currentEntries.addAll(listDirectories(p));
					titleView.setText(p);
					((ArrayAdapter<String>) ((AlertDialog) dialog)
							.getListView().getAdapter()).notifyDataSetChanged();
					return true;
				}
				return false;
			}
		});

		dirsDialog.show();
	}

}
