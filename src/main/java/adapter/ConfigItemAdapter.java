/*
 * Binds a list of StringTriple items to rows, showing each item's first string. A recycled row is
 * reused and otherwise the resource layout is inflated; that layout's root must be a TextView, or
 * the cast throws ClassCastException.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.util.StringTriple;

import java.util.List;

/** The menu-config list: each row shows its item's text (StringTriple's first). */
public class ConfigItemAdapter extends ArrayAdapter<StringTriple> {
	private final int resource;

	public ConfigItemAdapter(Context context, int resource, List<StringTriple> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false));
		row.setText(getItem(position).getFirst());
		return row;
	}
}
