package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's menu, opened by the back key: a list of items that the activity prepares level by
 * level. A chosen item goes to the activity's onMenuItemSelected; with keepOpen the menu stays
 * open, prepared again when the selection returns true (a new level), else it closes. Back in the
 * menu goes one level up.
 */
public class AppMenu {

	/**
	 * Menu item
	 */
	public static class Item {
		
		public final int id;
		
		public final String title;
		
		public int icon, flags;
		
		public boolean checkable, checked, enabled = true, hasSubMenu;
		
		/**
		 * Constructor
		 */
		public Item(final int id, final String title) {
			this.id = id;
			this.title = title;
		}
		
		public Item setIcon(final int icon) {
			this.icon = icon;
			return this;
		}
	}
	
	public final BaseSDLActivity activity;
	
	public final List<Item> items = new ArrayList<Item>();
	
	/**
	 * Set by the activity: the menu is prepared again and kept open after a selection
	 */
	public boolean keepOpen;
	
	public boolean isOpen;
	
	/**
	 * The root level is shown: back closes the menu
	 */
	public boolean atRoot;
	
	public AlertDialog dialog;
	
	public ListView list;
	
	private ArrayAdapter<Item> adapter;
	
	/**
	 * Constructor
	 */
	public AppMenu(final BaseSDLActivity activity) {
		this.activity = activity;
	}
	
	public Item add(final int id, final String title) {
		final Item item = new Item(id, title);
		
		items.add(item);
		return item;
	}
	
	/**
	 * Opens the menu at its root level.
	 */
	public void open() {
		activity.resetMenuFlags();
		refresh(true);
	}
	
	/**
	 * Prepares the level given by the activity's menu state again; show shows it.
	 */
	public void refresh(final boolean show) {
		items.clear();
		keepOpen = false;
		atRoot = false;
		activity.onPrepareMenu(this);
		
		if (show)
			show();
	}
	
	/**
	 * Runs a selection as the user makes it.
	 */
	public void select(final Item item) {
		if (!item.enabled)
			return;
		
		if (item.checkable)
			item.checked = !item.checked;
		
		final boolean levelChanged = activity.onMenuItemSelected(this, item);
		
		if (!keepOpen)
			dialog.dismiss();
		else if (levelChanged)
			refresh(true);
		else
			adapter.notifyDataSetChanged();
	}
	
	private void show() {
		if (dialog != null && dialog.isShowing()) {
			adapter.notifyDataSetChanged();
			return;
		}
		
		adapter = new ArrayAdapter<Item>(activity, android.R.layout.simple_list_item_1, items) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final TextView view = (TextView) super.getView(position, convertView, parent);
				final Item item = getItem(position);
				
				view.setText((item.checkable ? (item.checked ? "[x] " : "[ ] ") : "") + item.title
						+ (item.hasSubMenu ? " >" : ""));
				view.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
				view.setCompoundDrawablePadding(16);
				view.setEnabled(item.enabled);
				return view;
			}
		};
		
		list = new ListView(activity);
		
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(items.get(position));
			}
		});
		
		dialog = new AlertDialog.Builder(activity)
				.setTitle(activity.getAppName())
				.setView(list)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
						if (keyCode != KeyEvent.KEYCODE_BACK)
							return false;
						
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (atRoot)
								d.dismiss();
							else
								refresh(true);
						}
						return true;
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface d) {
						isOpen = false;
					}
				})
				.show();
		
		isOpen = true;
	}
}
