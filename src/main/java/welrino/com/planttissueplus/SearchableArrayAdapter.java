/*
 * An ArrayAdapter for IDescriptable rows that keeps its own master list and a filtered copy, and
 * shows only the copy. Position 0 is drawn as a title, position 1 as a search box and later
 * positions as description rows, so the first two items are placeholders that the filter always
 * keeps. Every add, addAll, remove or clear edits the master list and re-runs the filter. The
 * filter snapshots the list off the UI thread and swaps in the result on it, so changes appear
 * only after that publish.
 */
package welrino.com.planttissueplus;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import welrino.com.planttissueplus.model.IDescriptable;

public class SearchableArrayAdapter extends ArrayAdapter<IDescriptable> implements Filterable {

    /**
     * The master list, locked on itself because performFiltering reads it off the UI thread.
     */
    private List<IDescriptable> items = new ArrayList<>();
    /**
     * getCount, getItem and getPosition read this list. publishResults replaces it as a whole and
     * it is never edited in place.
     */
    private List<IDescriptable> filteredItems = new ArrayList<>();

    private String title;
    private String subtitle;

    /**
     * The current search text. It stays null until the user types, and the filter treats null as
     * no filter, so everything is kept.
     */
    private String filter;

    public SearchableArrayAdapter(Context context, int resourceID, String title, String subtitle) {
        // resourceID only goes to ArrayAdapter; getView inflates its own layouts by position.
        super(context, resourceID);

        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public void add(IDescriptable item) {
        synchronized (items) {
            items.add(item);
        }
        getFilter().filter(filter);
        // This refresh runs before the asynchronous filter publishes, so it still shows the old
        // filtered list; publishResults notifies again with the new one.
        notifyDataSetChanged();
    }

    @Override
    public void addAll(Collection collection) {
        synchronized (items) {
            items.addAll(collection);
        }
        getFilter().filter(filter);
        notifyDataSetChanged();
    }

    @Override
    public void addAll(IDescriptable [] objects) {
        // The array, insert and sort paths all throw. Callers must use add or addAll(Collection),
        // which only append, so placeholders added first stay at positions 0 and 1.
        throw new UnsupportedOperationException("Add as a collection.");
    }

    @Override
    public void insert(IDescriptable object, int index) {
        throw new UnsupportedOperationException("Nope.");
    }

    @Override
    public void remove(IDescriptable object) {
        synchronized (items) {
            items.remove(object);
        }
        getFilter().filter(filter);
    }

    @Override
    public void clear() {
        synchronized (items) {
            items.clear();
        }
        getFilter().filter(filter);
    }

    @Override
    public void sort(Comparator<? super IDescriptable> comparator) {
        throw new UnsupportedOperationException("Nope.");
    }

    @Override
    public int getCount() {
        if (filteredItems != null) {
            return filteredItems.size();
        } else {
            return 0;
        }
    }

    @Override
    public IDescriptable getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public int getPosition(IDescriptable item) {
        return filteredItems.indexOf(item);
    }

    @Override
    public long getItemId(int position) {

        // Only description rows get an ID: the hash of their text, so two items with equal
        // descriptions share an ID. The title and search rows get -1.
        if (position > 1) {
            return getItem(position).getDescription().hashCode();
        }

        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // The title and search rows are inflated fresh on every call, and convertView is ignored
        // for them.
        if (position == 0) {
            view = inflater.inflate(R.layout.list_item_title, parent, false);

            TextView textTitle = view.findViewById(R.id.textTitle);

            textTitle.setText(title);

            if (subtitle != null && !subtitle.isEmpty()) {

                TextView textPrevious = view.findViewById(R.id.textPrevious);

                textPrevious.setVisibility(View.VISIBLE);
                textPrevious.setText(subtitle);
            }

        } else if (position == 1) {
            view = inflater.inflate(R.layout.list_item_search, parent, false);

            EditText editSearch = view.findViewById(R.id.textSearch);

            // A rebuilt search row gets the current text back, so a refresh does not clear the
            // search.
            if (filter != null && !filter.isEmpty()) {
                editSearch.setText(filter);
            }

            editSearch.requestFocus();

            // The watcher is attached after setText, so restoring the text does not start another
            // filter pass. Each call inflates a new EditText, so watchers never pile up on one
            // view.
            editSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    filter = charSequence.toString();
                    getFilter().filter(filter);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

        } else {
            IDescriptable item = getItem(position);

            // Only detail rows carry a tag, so a recycled title or search view is never reused
            // here. The tag is checked only for null; its value is never read.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.list_item_detail, parent, false);
                convertView.setTag(item);
            }

            TextView textDescription = convertView.findViewById(R.id.textDescription);
            view = convertView;

            textDescription.setText(item.getDescription());
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        return customFilter;
    }

    Filter customFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            ArrayList<IDescriptable> filteredItems = new ArrayList<>();

            String filter = null;

            if (constraint != null) {
                // Example: the constraint " Far " becomes "far", which matches "North Farm"
                // because its lowercase form contains "far".
                filter = constraint.toString().toLowerCase().trim();
            }

            int i = 0;

            // The list changes on the UI thread while this runs in the background, so a copy
            // is filtered.
            List<IDescriptable> snapshot;
            synchronized (items) {
                snapshot = new ArrayList<>(items);
            }

            // The first two rows (title and search box) are always kept
            for (IDescriptable item : snapshot) {
                // i counts entries in the snapshot, not kept items, so entries 0 and 1 are kept
                // whatever the search text is.
                if (i <= 1 || filter == null || filter.length() == 0 || item.getDescription().toLowerCase().contains(filter)) {
                    filteredItems.add(item);
                }

                i++;
            }

            results.values = filteredItems;
            results.count = filteredItems.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // A missing result falls back to an empty list, so getItem and getCount never see
            // null.
            if (results.values != null) {
                SearchableArrayAdapter.this.filteredItems = (ArrayList) results.values;
            } else {
                SearchableArrayAdapter.this.filteredItems = new ArrayList<>();
            }

            notifyDataSetChanged();
        }
    };
}
