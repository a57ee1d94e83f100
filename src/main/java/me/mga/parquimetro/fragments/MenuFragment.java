package me.mga.parquimetro.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import me.mga.parquimetro.R;

/**
 * The sliding menu: lists the screens and reports a choice to the hosting activity, which
 * implements {@link Callbacks}.
 */
public class MenuFragment extends SherlockListFragment {

	/**
	 * Screens of the menu, in the order listed.
	 */
	public enum Option {
		START(R.string.tab_start),
		STATS(R.string.tab_stats),
		CHALLENGES(R.string.tab_challenges),
		WANKERS_AROUND(R.string.tab_wankers_around);

		private final int title;

		Option(int title) {
			this.title = title;
		}
	}

	/**
	 * Implemented by the activity that hosts the menu.
	 */
	public interface Callbacks {
		void optionSelected(Option option);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String[] titles = new String[Option.values().length];
		for (Option option : Option.values()) {
			titles[option.ordinal()] = getString(option.title);
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((Callbacks) getActivity()).optionSelected(Option.values()[position]);
	}
}
