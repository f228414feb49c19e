/*
 * Filters a list adapter with the subclass's matches test. The superclass shows a copy of the
 * caller's list, while ListFilter keeps its own snapshot of that list and, for a non-empty
 * constraint, collects the items that match. publishResults replaces the shown items with the
 * result. The notify overrides take a new snapshot before notifying, so a filter run after the
 * caller edits its list sees those edits.
 */
package solredor.MobileVoip.ui.widgets.tokenautocomplete;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An ArrayAdapter whose filter delegates the matching of each item to {@link #matches(Object, String)}
 */
public abstract class FilterableArrayAdapter<T> extends ArrayAdapter<T> {
	/**
	 * The caller's list, kept by reference; it is the source that every snapshot is copied from.
	 */
	private List<T> objects;
	private Filter filter;

	protected abstract boolean matches(T object, String constraint);

	public FilterableArrayAdapter(Context context, int resource, List<T> objects) {
		this(context, resource, 0, objects);

	}

	public FilterableArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        // The superclass gets a copy, so clear and addAll in publishResults change only what is
        // shown and never the caller's list.
        super(context, resource, textViewResourceId, new ArrayList<>(objects));
		this.objects = objects;
	}

	@Override
	public void notifyDataSetChanged() {
		((ListFilter) getFilter()).setSourceItems(objects);
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		((ListFilter) getFilter()).setSourceItems(objects);
		super.notifyDataSetInvalidated();
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			// Created on first use and kept, so the notify overrides always update the same
			// filter.
			filter = new ListFilter(objects);
		}
		return filter;
	}

	private class ListFilter extends Filter {
		private ArrayList<T> sourceItems;

		public ListFilter(List<T> objects) {
			setSourceItems(objects);
		}

		public void setSourceItems(List<T> sourceItems) {
			// Each call swaps in a fresh copy; a filter run already iterating an earlier snapshot
			// keeps that snapshot unchanged.
			synchronized (this) {
				this.sourceItems = new ArrayList<>(sourceItems);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			// A null or empty constraint returns the whole snapshot; otherwise, if matches tested
			// prefixes, source [a, ab, b] with constraint "a" would give [a, ab], count 2.
			if (constraint != null && constraint.length() > 0) {
				String constraintText = constraint.toString();

				// Set return list that we can add to
				ArrayList<T> filterItems = new ArrayList<>();

				// Apply filter to every item
				for (T item : sourceItems) {
					if (matches(item, constraintText)) {
						filterItems.add(item);
					}
				}
				results.count = filterItems.size();
				results.values = filterItems;
			} else {
				results.values = sourceItems;
				results.count = sourceItems.size();
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			clear();
			// A result with no items leaves the list cleared and sends an invalidation instead of
			// a change.
			if (results.count > 0) {
				addAll((Collection<? extends T>) results.values);
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

}
