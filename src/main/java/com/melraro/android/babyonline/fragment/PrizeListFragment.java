/*
 * Shows a baby's prizes, or with index 0 the prizes of every baby in the local baby table, in a
 * list with sticky headers that group rows by the current sort column. On activity creation the
 * adapter is attached with no cursor. The local SQLite data is shown at once, then the last month
 * of prizes is fetched from the server in the background and stored, and the list is re-queried
 * only if that succeeds. Each local query rebuilds the SQL view GROUP_VIEW for the current mOrder,
 * and the header methods read that view for each group's title, count and id. The view is dropped
 * when the fragment is destroyed.
 */
package com.melraro.android.babyonline.fragment;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Prize;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PrizeListFragment extends Fragment{

    private final static String TAG = PrizeListFragment.class.getSimpleName();


    public static String EXTRA_CONVERT_VIEW_IDX= "convert_view_child_idx";
    private StickyListHeadersListView mListView;
	/**
	 * 0 means all babies listed in the baby table; any other value is one baby's index.
	 */
	private int mBabyIdx;

	public static final String EXTRA_BABY_IDX = "extra-baby-idx";

	/**
	 * Cursor currently shown by the adapter, or null when the last query found no rows; it is
	 * closed in onDestroy.
	 */
	private Cursor mCursor;
	/**
	 * Column name used to sort the query, to group the view and to look up headers: one of
	 * prizetime, baby_index or name.
	 */
	private String mOrder;

    private static final String GROUP_VIEW = "GROUP_VIEW";
    private static final String NUMBER = "number";


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created with an arguments bundle; a missing key gives 0, which is
		// all-babies mode.
		mBabyIdx = getArguments().getInt(EXTRA_BABY_IDX, 0);
		mOrder = "prizetime";
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        return inflater.inflate(R.layout.prizes_list, container, false);
	}

    @Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mCursor is still null here, so the adapter starts empty; queryLocalAndDisplay later
		// supplies rows through changeCursor.
		StickyCursorAdapter ca = new StickyCursorAdapter(getActivity(),
				mCursor);

            mListView = (StickyListHeadersListView) getView().findViewById(android.R.id.list);

		// In all-babies mode the adapter is set on the sticky list so headers show; otherwise it
		// is set on the wrapped plain list, which has no headers. queryLocalAndDisplay reads the
		// adapter back from the same place.
		if(mBabyIdx == 0){
            mListView.setAdapter(ca);
		}
		else{
            mListView.getWrappedList().setAdapter(ca);
		}

		// This must follow setAdapter, because the first local query casts and reuses the adapter
		// it finds on the list.
		queryCursorAndDisplay();

		TextView empty = (TextView) getView().findViewById(R.id.empty_desc_text);
		empty.setText("宝贝尚未获得小红花");

        mListView.setEmptyView(empty);
	}
	/**
	 * Runs on the main thread: from onPreExecute, onPostExecute and menu sorting. It rebuilds the
	 * group view for mOrder, queries the prize rows and swaps the result into the adapter.
	 */
	private void queryLocalAndDisplay() {
		String sql;
		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        // The view's columns depend on mOrder, so it is dropped before being created again; a
        // plain create would fail if the view already existed.
        sql = String.format("drop view if exists '%s';",GROUP_VIEW);
        db.execSQL(sql);

        // view holding one row per group with the number of prizes in it, used for the list headers
        sql = String.format("create view '%s' AS select %s,%s,count(*) as %s from %s group by %s;",GROUP_VIEW, mOrder, "_id", NUMBER, "prize", mOrder);
        // With mOrder "name", for example, the view has one row per distinct prize name, holding
        // that name, an _id from one row of the group and its row count as number.
        db.execSQL(sql);
		String order = mOrder;
		// Only date order is reversed, so the newest prizes come first; name and baby order are
		// ascending.
		if (order.equals("prizetime")) {
			order = order + " DESC";
		}

		if (mBabyIdx != 0) {
			mCursor = db.query("prize", new String[] {
                    "_id", "baby_index", "prizetime", "name" }, "baby_index" + "=?",
					new String[] { String.valueOf(mBabyIdx) }, null, null,
                    order);
		} else {
			// In all-babies mode, only prizes whose baby_index matches a my_index in the baby
			// table are listed.
			sql = String.format("select %s, %s,%s,%s from %s where %s in (select %s from %s) order by %s", "_id","baby_index",
					"prizetime", "name", "prize", "baby_index",
					"my_index", "baby", order);

			mCursor = db.rawQuery(sql, null);
		}

		// On an empty result the cursor is closed and set to null, so the adapter is left empty
		// and the empty view shows.
		if (!mCursor.moveToFirst()) {
			mCursor.close();
			mCursor = null;
		}

		CursorAdapter adapter;

		if(mBabyIdx == 0){
            adapter= (CursorAdapter) mListView.getAdapter();
		}
		else{
			adapter= (CursorAdapter)((mListView.getWrappedList()).getAdapter());
		}

		// changeCursor closes the cursor the adapter held before.
		adapter.changeCursor(mCursor);
	}

    /**
     * Kept so onDestroy can cancel a fetch still in progress.
     */
    private AsyncTask<Void, Integer, Integer> mTask;
    /**
     * onPreExecute runs on the calling thread before the background work, so local data appears
     * before the network fetch starts.
     */
    private void queryCursorAndDisplay() {
		final Context c = getActivity().getApplicationContext();

		mTask = new AsyncTask<Void, Integer, Integer>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
                queryLocalAndDisplay();
			}

			@Override
			protected Integer doInBackground(Void... params) {
		        // One-element array that getCommonInfo fills with the reply object, read below as
		        // jsonRet[0].
		        JSONObject[] jsonRet = new JSONObject[1];
		        JSONArray prizes;

				try {
                    // fetch the prizes of the last month
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar calendar = Calendar.getInstance();
                    // from_time is the date one month before today, formatted as yyyy-MM-dd.
                    calendar.add(Calendar.MONTH, -1);
                    int errcode = WebHelper.getCommonInfo(c, jsonRet, "get_baby_prize", "baby_index", mBabyIdx, "from_time", sdf.format(calendar.getTime()), "end_time", "", "count", -1);

                    // A non-zero error code, an empty prize array or an insert result of zero or
                    // less all return -1, so the list is not refreshed.
                    if (errcode != 0) {
                        return -1;
                    }

					prizes = jsonRet[0].getJSONArray("prize");
					if (prizes.length() == 0) {
						return -1;
					}


					if (BabyOnlineSQLiteOpenHelper.insert(c, Prize.class, prizes) <= 0) {
						return -1;
					}

					return 0;

				} catch (JSONException e) {

					// A reply missing the prize array lands here and falls through to -1.
					e.printStackTrace();
				}

				return -1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				// Runs on the main thread; only a result of 0, meaning new rows were stored,
				// triggers a second local query.
				if (result == 0) {
                    queryLocalAndDisplay();
				}
			}

		};

		// The thread pool lets this fetch run alongside other AsyncTasks instead of waiting in the
		// serial queue.
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The sort menu is offered only in all-babies mode, where headers are visible.
		if (mBabyIdx == 0) {
			inflater.inflate(R.menu.menu_prize, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		if (item.getItemId() == R.id.sort_by_name) {
			// Choosing the order already in use leaves done false, so the item passes to the
			// superclass and nothing is re-queried.
			if (!mOrder.equals("baby_index")) {
				mOrder = "baby_index";
				done = true;
			}
		} else if (item.getItemId() == R.id.sort_by_category) {
			if (!mOrder.equals("name")) {
				mOrder = "name";
				done = true;
			}
		} else if (item.getItemId() == R.id.sort_by_date) {
			if (!mOrder.equals("prizetime")) {
				mOrder = "prizetime";
				done = true;
			}
		}

		if (done) {
            // Re-querying rebuilds GROUP_VIEW for the new column before the adapter asks for
            // headers.
            queryLocalAndDisplay();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
	public void onDestroy() {
		// A fetch that ends later opens no cursor: onPostExecute does not run after cancel.
		if (mTask != null) {
			mTask.cancel(false);
		}
		if (mCursor != null) {
			mCursor.close();
		}
        // Dropping the view here keeps it from outliving the fragment; the next query will
        // recreate it anyway.
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        String sql = String.format("drop view if exists '%s';",GROUP_VIEW);
        db.execSQL(sql);

		super.onDestroy();
	}

    /**
     * Binds prize rows to list items and builds one header per group by looking up the item's
     * mOrder value in GROUP_VIEW.
     */
    class StickyCursorAdapter extends CursorAdapter implements
			StickyListHeadersAdapter {

		public StickyCursorAdapter(Context context, Cursor c) {
			// false turns off auto-requery; fresh data arrives only through changeCursor.
			super(context, c, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// when the view will be created for first time,
			// we need to tell the adapters, how each item will look
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View convertView = inflater.inflate(
                    R.layout.prize_list_item,
					parent, false);

			return convertView;
		}

		@Override
		public void bindView(View convertView, Context c, Cursor cursor) {
			// here we are setting our data
			// that means, take the data from the cursor and put it in views
			TextView nameTV = (TextView) convertView
					.findViewById(android.R.id.text1);

			TextView descTV = (TextView) convertView
                    .findViewById(android.R.id.text2);

			TextView prizeDate = (TextView) convertView
                    .findViewById(R.id.prize_date);

			String prizName = cursor.getString(cursor
					.getColumnIndex("name"));

			// In all-babies mode, every bind runs a baby-table query to show that baby's name and
			// photo, with the prize name as the second line.
			if (mBabyIdx == 0) {

				ImageView iconIV = (ImageView) convertView
						.findViewById(R.id.contact_user_icon);

				int babyidx = cursor.getInt(cursor
						.getColumnIndex("baby_index"));

				SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

				Cursor babyC = db.query(
						"baby",
						new String[] { "name",
								"photourl" }, "my_index"
								+ "=?",
						new String[] { String.valueOf(babyidx) }, null, null,
						null, null);

				if (babyC.moveToFirst()) {
					String name = babyC.getString(babyC
							.getColumnIndex("name"));
					nameTV.setText(name);

					String url = babyC.getString(babyC
							.getColumnIndex("photourl"));

					// A null or empty photo url falls back to the default user icon.
					if (TextUtils.isEmpty(url)) {
						iconIV.setImageResource(R.drawable.ic_user);
					}
					else {
						final int IMAGE_SIZE = (int) getResources().getDimension(
                                R.dimen.topic_discuss_item_headicon_size);

						Picasso picasso = Picasso.with(getActivity());
						picasso.setIndicatorsEnabled(App.DEBUG);
						// The image is center-cropped into a square whose side is the header icon
						// dimension converted to pixels.
						picasso.load(App.decodeUrl(url)).centerCrop()
								.resize(IMAGE_SIZE, IMAGE_SIZE).into(iconIV);
					}
				}

				descTV.setText(prizName);
				babyC.close();
			} else {
				nameTV.setText(prizName);

				ImageView iconIV = (ImageView) convertView
						.findViewById(R.id.contact_user_icon);

				iconIV.setImageResource(R.drawable.ic_menu_flower);

				// mBabyIdx is fixed for the fragment's life, so recycled views never need this
				// visibility set back.
				descTV.setVisibility(View.GONE);
			}

			prizeDate.setText(cursor.getString(cursor
					.getColumnIndex("prizetime")));

		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			// header shows the group value of the current sort column and its prize count
			View v;

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				v = inflater.inflate(
                        R.layout.prize_list_item_header, parent, false);

				// Visibility is set only on inflation; mBabyIdx never changes, so reused headers
				// already have the right state.
				v.setVisibility(mBabyIdx == 0 ? View.VISIBLE : View.GONE);

			} else {
				v = convertView;
			}

			TextView tv = (TextView) (v.findViewById(android.R.id.text1));
			TextView tv2 = (TextView) (v.findViewById(android.R.id.text2));

			// getItem moves the adapter's cursor to this position and returns that cursor.
			Cursor c = (Cursor) getItem(position);

			String head = c
					.getString(c.getColumnIndex(mOrder));

			SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            Cursor cc = db.query(GROUP_VIEW, null, mOrder + "=?",
                    new String[] { head }, null, null, null);
			String text;

			// Example: in baby_index order an item with baby_index 3 finds the view row for 3 with
			// number 2, so the header shows that baby's name and "2". With no matching row the
			// title is blank and the count is "0".
			if (cc.moveToFirst()) {
				text = cc.getString(cc.getColumnIndex(mOrder));

				if (mOrder.equals("baby_index")) {
					Cursor babyC = db.query(
							"baby",
							new String[] { "name" },
							"my_index" + "=?", new String[] { text },
							null, null, null);
					if (babyC.moveToFirst()) {
						text = babyC.getString(babyC
								.getColumnIndex("name"));
					} else {
						// A baby index with no baby row leaves the header title empty.
						text = null;
					}

					babyC.close();
				}

				tv.setText(text);
				tv2.setText(cc.getString(cc.getColumnIndex(NUMBER)));
			} else {
				tv.setText(null);
				tv2.setText("0");
			}
			cc.close();

			return v;
		}

		@Override
		public long getHeaderId(int position) {
			// the id of the group row in the view identifies the header
			Cursor c = (Cursor) getItem(position);
			String head = c.getString(c.getColumnIndex(mOrder));
			SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            Cursor cc = db.query(GROUP_VIEW, null, mOrder + "=?", new String[] {
					head }, null, null, null);

			// Items with the same mOrder value share one group row and so share an id; 0 is
			// returned when no group row matches.
			long id = 0;
			if (cc.moveToFirst()) {
				id = cc.getLong(cc.getColumnIndex("_id"));
			}
			cc.close();
			return id;
		}
	}
}
