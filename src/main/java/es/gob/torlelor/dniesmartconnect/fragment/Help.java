/*
 * Shows a searchable list of help questions and opens the chosen question and its answer in a
 * dialog. onCreateView inflates the layout, stores the inflater and the application object, sets
 * the shared activity toolbar, wires a toggle that swaps the search field with a show-search
 * control, and then calls setupQuestionList. That method wraps the application's helpEntries in
 * QuestionAdapter, whose filter narrows the visible list as the query changes. Item clicks read
 * from the adapter's visible list, so a tap always maps to the filtered entry shown at that row.
 */
package es.gob.torlelor.dniesmartconnect.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import es.gob.torlelor.dniesmartconnect.DNIeSmartConnect;
import es.gob.torlelor.dniesmartconnect.R;

import java.util.ArrayList;
import java.util.List;

public class Help extends Fragment {

    /**
     * Assigned in onCreateView before setupQuestionList runs; its helpEntries list is the
     * adapter's full data set.
     */
    private DNIeSmartConnect app = null;
    /**
     * Kept from onCreateView so the item-click dialog and the adapter's getView can inflate views
     * after onCreateView has returned.
     */
    private LayoutInflater inflater = null;

    /**
     * Needs app and inflater already set, so it is called only at the end of onCreateView.
     */
    private void setupQuestionList(View view) {
        final ListView listview = view.findViewById(R.id.questionList);
        // The adapter holds the application's list itself; filtering builds new lists only for
        // non-empty queries and never changes this one.
        final QuestionAdapter adapter = new QuestionAdapter(this.getContext(), app.helpEntries);
        listview.setAdapter(adapter);
        SearchView searchView = view.findViewById(R.id.searchText);
        searchView.setOnQueryTextListener(
            new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Change and submit run the same filter, so the list narrows with each typed
                    // character; returning false leaves the SearchView's own handling in place.
                    adapter.getFilter().filter(newText);
                    return false;    
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    adapter.getFilter().filter(query);
                    return false;
                }

            });

        listview.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the adapter's visible list, so after a search it picks the
                    // filtered entry at that row, not the entry at that index in helpEntries.
                    QuestionItem item = (QuestionItem) adapter.getItem(position);
                    View customView = inflater.inflate(R.layout.dialog_chat, null);
                    ((TextView)customView.findViewById(R.id.question)).setText(item.question);
                    ((TextView)customView.findViewById(R.id.answer)).setText(item.answer);
                    // Odd rows swap the portrait for the programmer drawable while even rows keep
                    // the layout's default, so the dialog alternates between two speakers; for
                    // example row 3 gets the programmer image and row 2 keeps the default. Parity
                    // is taken from the filtered position.
                    if ((position & 1) != 0) {
                        ((ImageView)customView.findViewById(R.id.cau_person)).setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.programmer, null));
                    }
                    Dialog dlg = new Dialog(getContext());
                    // Android requires the window feature before setContentView, so this call has
                    // to stay first.
                    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // A transparent window background lets the custom layout's own shapes show
                    // instead of the default dialog frame.
                    dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dlg.setContentView(customView);
                    // Set after setContentView so the dialog spans the full width while its height
                    // fits the content.
                    dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dlg.show();
                }
            }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_layout_help, container, false);

        this.inflater = inflater;

        this.app = (DNIeSmartConnect) getActivity().getApplication();

        // Teñir el icono de la barra con el color de fondo
        int colorSimpleBackground = ResourcesCompat.getColor(getResources(), R.color.simpleBackgroundColor, null);
        // mutate() gives this screen its own drawable state, so the color filter does not tint
        // other uses of the same icon resource.
        Drawable iconoToolbar = ResourcesCompat.getDrawable(getResources(), R.drawable.logo_help_icon, null).mutate();
        iconoToolbar.setColorFilter(colorSimpleBackground, PorterDuff.Mode.SRC_ATOP);

        // The toolbar belongs to the hosting activity and is shared by every screen, so each
        // fragment sets its own logo and menu visibility when its view is created.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setLogo(iconoToolbar);

        Menu menu = toolbar.getMenu();
        // Hides both next and close, so the help screen offers no forward step in the toolbar.
        menu.findItem(R.id.next).setVisible(false);
        menu.findItem(R.id.close).setVisible(false);


        // Colorear el fondo del botón de búsqueda
        int colorSecond = ResourcesCompat.getColor(getResources(), R.color.secondColor, null);

        final ToggleButton moreSearch = view.findViewById(R.id.more_search);
        // SRC_ATOP paints the color only over the button background's non-transparent pixels,
        // keeping its shape.
        moreSearch.getBackground().setColorFilter(colorSecond, PorterDuff.Mode.SRC_ATOP);
        moreSearch.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Checked shows the search field and hides show_search, unchecked does the
                    // reverse, so exactly one of the two is visible after each change.
                    if (moreSearch.isChecked()) {
                        view.findViewById(R.id.searchText).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.show_search).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.searchText).setVisibility(View.GONE);
                        view.findViewById(R.id.show_search).setVisibility(View.VISIBLE);
                    }
                }

            }
        );

        // Clicking show_search only flips the toggle; the checked-change listener above then swaps
        // the views, so the visibility logic lives in one place.
        view.findViewById(R.id.show_search).setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (moreSearch.isChecked()) {
                        moreSearch.setChecked(false);
                    } else {
                        moreSearch.setChecked(true);
                    }
                }

            }
        );

        setupQuestionList(view);

        return view;
    }

    /**
     * Plain holder of one question and its answer; the fields are package-private so the adapter
     * and the click handler read them directly.
     */
    public static class QuestionItem {
        String question;
        String answer;

        public QuestionItem(String question, String answer) {
            this.question = question;
            this.answer = answer;
        }
    }

    /**
     * An inner, non-static class, so getView can use the fragment's stored inflater.
     */
    class QuestionAdapter extends BaseAdapter implements Filterable {

        private final class QuestionFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null or empty query publishes allItems itself, which restores the full list
                // without copying it.
                if (constraint == null || constraint.length() == 0) {
                    results.count = allItems.size();
                    results.values = allItems;
                } else {
                    // Query and question are both lowercased, so matching is a case-insensitive
                    // substring test on the question alone; for example "pin" matches "Change
                    // PIN", and answers are never searched.
                    constraint = constraint.toString().toLowerCase();

                    List<QuestionItem> items = new ArrayList<>();

                    for (QuestionItem item : allItems) {
                        if (item.question.toLowerCase().contains(constraint)) {
                            items.add(item);
                        }
                    }
                    results.count = items.size();
                    results.values = items;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter delivers results on the UI thread, so the visible list is swapped and the
                // list view is told to redraw here.
                shownItems = (List <QuestionItem>) results.values;
                notifyDataSetChanged();
            }

        }

        private final QuestionFilter filter = new QuestionFilter();
        private final List<QuestionItem> allItems;
        /**
         * Starts as the same list as allItems; each filter run later replaces it.
         */
        private List<QuestionItem> shownItems;

        public QuestionAdapter(Context context, List<QuestionItem> items) {
            this.allItems = items;
            this.shownItems = allItems;
        }

        @Override
        public int getCount() {
            return shownItems.size();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public Object getItem(int position) {
            return shownItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the row position in the visible list, so it changes as filtering
            // changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextView tv;
            // A new row is inflated only when there is no view to recycle; its TextView is kept in
            // the tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_question, null);
                tv = convertView.findViewById(R.id.row_title);
                convertView.setTag(tv);
            } else {
                tv = (TextView) convertView.getTag();
            }
            tv.setText(shownItems.get(position).question);
            return convertView;
        }
    }

}
