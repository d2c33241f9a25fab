/*
 * Shows a weekly training schedule in a list. deserializeJSON parses the server reply into one
 * WeekRow per week, each holding its Workout entries and a state set by comparing its number with
 * the current week; it returns null on a missing piece or a parse error. getView renders the rows
 * in reverse order, picks a background for each state and adds one line per workout with its
 * distance in kilometres and a star showing whether it was done. getWorkoutsLeftThisWeek and
 * getCurrentWeekNumberPosition both treat currentWeekNumber as an index into the stored rows.
 */
package com.torvifen.shagomer.model;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvifen.shagomer.R;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class TrainingScheduleDataAdapter extends ArrayAdapter<Object> {

	private int currentWeekNumber;

	public static TrainingScheduleDataAdapter deserializeJSON(Context context, String result) {

		if ((result == null) || (result == "")) {
			return null;
		}

		Log.v("TabController", "TrainingScheduleDataAdapter response " + result);

		try {

			JSONObject from = new JSONObject(result);

			JsonResult jr = new JsonResult();

			// The base JsonResult check and an "error" key each abort with null before the
			// schedule is read.
			if (jr.DeserializeJSON(from) == false) {
				return null;
			}
			if (from.has("error")) {
				return null;
			}

			if (from.has("response")) {
				JSONObject response = from.getJSONObject("response");
				if (response.has("currentWeekNumber")) {
					// Stays -1 when the value cannot be read as an int, and then every week
					// numbered 0 or above is built as NORMAL.
					int currentWeekNumber = -1;
					try {
						currentWeekNumber = response.getInt("currentWeekNumber");
					} catch (Exception e) {
					}
					if (response.has("schedule")) {
						JSONArray jsonWeeksArray = response.getJSONArray("schedule");
						if (jsonWeeksArray != null) {
							ArrayList<Object> weeks = new ArrayList<Object>();
							for (int i = 0; i < jsonWeeksArray.length(); i++) {
								JSONObject weekObj = jsonWeeksArray.getJSONObject(i);
								// weekNumber, workouts, length and done are required: a missing
								// one throws JSONException, and the catch below turns the whole
								// reply into null.
								int weekNumber = weekObj.getInt("weekNumber");
								JSONArray jsonWorkoutsArray = weekObj.getJSONArray("workouts");
								ArrayList<Workout> workouts = new ArrayList<Workout>();
								if (jsonWorkoutsArray != null) {
									for (int j = 0; j < jsonWorkoutsArray.length(); j++) {
										JSONObject workoutObj = jsonWorkoutsArray.getJSONObject(j);
										int length = workoutObj.getInt("length");
										boolean done = workoutObj.getBoolean("done");
										workouts.add(new Workout(done, length));
									}
								}
								weeks.add(new WeekRow(weekNumber, currentWeekNumber, workouts));
							}
							// Only this path returns an adapter; a reply lacking currentWeekNumber
							// or schedule falls through to null.
							return new TrainingScheduleDataAdapter(context, R.layout.week_list_layout, R.id.weekNumber, weeks,
									currentWeekNumber);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	public int getCurrentWeekNumber() {
		return currentWeekNumber;
	}

	/**
	 * Uses currentWeekNumber as a row index, so it relies on rows being stored in week order from
	 * 0; with currentWeekNumber 2 it counts the undone workouts of the third row.
	 */
	public int getWorkoutsLeftThisWeek() {
		WeekRow week = (WeekRow) this.getItem(currentWeekNumber);
		ArrayList<Workout> workouts = week.getWorkouts();
		int workoutCountLeft = 0;

		for (int i = 0; i < workouts.size(); i++) {
			if (workouts.get(i).done == false) {
				workoutCountLeft++;
			}
		}

		return workoutCountLeft;
	}

	/**
	 * Example: with 5 rows and currentWeekNumber 1, the current week is shown at position 3.
	 */
	public int getCurrentWeekNumberPosition() {
		// Rows are shown last-first, so the current week is at count - 1 - its index.
		return isEmpty() ? 0 : getCount() - 1 - currentWeekNumber;
	}

	private static class WeekRow {
		protected final static int GOOD = 1;
		protected final static int BAD = 2;
		protected final static int NORMAL = 0;
		protected final static int CURRENT = 3;

		private int weekNumber;
		private ArrayList<Workout> workouts;
		private int state;

		/**
		 * Exactly one of the three checks matches. A past week is GOOD only if each workout is
		 * done, so a past week with no workouts, or with a null list, is GOOD.
		 */
		protected WeekRow(int weekNumber, int currentWeekNumber, ArrayList<Workout> workouts) {
			super();
			this.weekNumber = weekNumber;
			if (weekNumber > currentWeekNumber) {
				state = NORMAL;
			}
			if (weekNumber == currentWeekNumber) {
				state = CURRENT;
			}
			if (weekNumber < currentWeekNumber) {
				boolean allDone = true;
				if (workouts != null) {
					for (int i = 0; i < workouts.size(); i++) {
						allDone = allDone && workouts.get(i).getDone();
					}
				}
				if (allDone) {
					state = GOOD;
				} else {
					state = BAD;
				}
			}
			this.workouts = workouts;
		}

		protected int getWeekNumber() {
			return weekNumber;
		}

		protected ArrayList<Workout> getWorkouts() {
			return workouts;
		}

		protected int getState() {
			return state;
		}

	}

	private static class Workout {
		private boolean done;
		private int length;

		protected Workout(boolean done, int length) {
			super();
			this.done = done;
			this.length = length;
		}

		protected boolean getDone() {
			return done;
		}

		protected int getlength() {
			return length;
		}

	}

	/**
	 * Private, so instances come only from deserializeJSON.
	 */
	private TrainingScheduleDataAdapter(Context context, int resource, int textViewResourceId, List<Object> objects,
			int currentWeekNumber) {
		super(context, resource, textViewResourceId, objects);
		this.currentWeekNumber = currentWeekNumber;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reverses the order: with 5 rows, position 0 shows row 4 and position 4 shows row 0.
		int realPosition = getCount() - 1 - position;
		WeekRow rowData = (WeekRow) this.getItem(realPosition);
		LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// A new layout is inflated on each call, so workout lines added below never accumulate
		// from an earlier call.
		LinearLayout layoutConvertView = (LinearLayout) layoutInflater.inflate(R.layout.week_list_layout, null);

		switch (rowData.getState()) {
		case WeekRow.GOOD: {
			layoutConvertView.setBackgroundDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.table_cell2));
			break;
		}
		case WeekRow.BAD:
			layoutConvertView.setBackgroundDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.table_cell1));
			break;
		case WeekRow.NORMAL:
			layoutConvertView.setBackgroundDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.table_cell4));
			break;
		case WeekRow.CURRENT:
			layoutConvertView.setBackgroundDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.table_cell3));
			break;
		}
		layoutConvertView.getBackground().setDither(true);

		TextView weekNumber = (TextView) layoutConvertView.findViewById(R.id.weekNumber);
		weekNumber.setText(String.valueOf(rowData.getWeekNumber()));

		if (rowData.workouts != null) {
			for (int i = 0; i < rowData.getWorkouts().size(); i++) {
				Workout workout = rowData.getWorkouts().get(i);
				LinearLayout workoutLayout = (LinearLayout) layoutInflater.inflate(R.layout.week_list_workout, null);

				TextView text = (TextView) workoutLayout.findViewById(R.id.workLength);
				// length is treated as metres: 2500 shows as " 2.500" followed by the R.string.km
				// text.
				text.setText(String.format(" %.3f %s", workout.getlength() / 1000F, this.getContext().getResources()
						.getString(R.string.km)));

				ImageView image = (ImageView) workoutLayout.findViewById(R.id.workStateImage);
				// star marks a finished workout and star2 an unfinished one.
				if (workout.getDone()) {
					image.setBackgroundResource(R.drawable.star);
				} else {
					image.setBackgroundResource(R.drawable.star2);
				}

				layoutConvertView.addView(workoutLayout);
			}
		}
		return layoutConvertView;
	}

}
