/*
 * Binds FBFriend items to list rows and reports taps to an IChallengeUserChoiceListener. The row
 * layout comes from the constructor, while the name and id TextView ids and the listener come from
 * Init. Until Init runs, both ids are -1 and those views are left untouched. On a tap, the id and
 * name are read back from the row's own TextViews, not from the item.
 */
package com.torvifen.shagomer.utils.facebook;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvifen.shagomer.model.interfaces.IChallengeUserChoiceListener;

import java.util.ArrayList;

public class FriendsArrayAdapter extends ArrayAdapter<FBFriend>
{

	//==========================================================
	// Fields
	//==========================================================

	private Activity mContext;
	private int mResourceId;
	private int mRowTextViewId = -1;
	private int mHidedIdResourceId = -1;
	private IChallengeUserChoiceListener mUserChosenListener;

	//==========================================================
	// Constructors
	//==========================================================

	public FriendsArrayAdapter(Activity context, int resourceId, ArrayList<FBFriend> friends)
	{

		super(context, resourceId, friends);
		this.mContext = context;
		this.mResourceId = resourceId;
	}

	//==========================================================
	// Methods
	//==========================================================

	public void Init(IChallengeUserChoiceListener userChosenListener, int rowTextViewId, int hidedIdResourceId)
	{
		this.mUserChosenListener = userChosenListener;
		this.mRowTextViewId = rowTextViewId;
		this.mHidedIdResourceId = hidedIdResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;

		// Inflates only when there is no recycled row to reuse. With no parent passed, the layout
		// parameters of the layout's root are not applied.
		if (rowView == null)
		{
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = vi.inflate(mResourceId, null);
		}
		FBFriend f = getItem(position);
		if (mRowTextViewId != -1)
		{
			TextView rowTxt = (TextView) rowView.findViewById(mRowTextViewId);
			rowTxt.setText(f.getName());
		}
		if (mHidedIdResourceId != -1)
		{
			TextView rowTxt = (TextView) rowView.findViewById(mHidedIdResourceId);
			rowTxt.setText(f.getId());
		}
		rowView.setClickable(true);
		rowView.setFocusable(true);
		// A new listener is set on each bind. Because it reads the texts that were just written, a
		// recycled row reports its current friend. Taps do nothing unless the hidden id view is
		// configured.
		rowView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mHidedIdResourceId != -1)
				{
					String friendId = "";
					TextView friendIdView = (TextView) v.findViewById(mHidedIdResourceId);
					if (friendIdView != null) friendId = friendIdView.getText().toString();
					String friendName = "";
					TextView friendNameView = (TextView) v.findViewById(mRowTextViewId);
					if (friendNameView != null) friendName = friendNameView.getText().toString();
					if (mUserChosenListener != null) mUserChosenListener.UserChosen(friendId, friendName);
				}
			}

		});
		return rowView;
	}
}
