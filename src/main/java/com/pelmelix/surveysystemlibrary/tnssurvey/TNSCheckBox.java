/*
 * Inflates the checkbox_with_text layout and exposes its root, checkbox and label through public
 * fields, together with a slot for the answer the box represents.
 */
package com.pelmelix.surveysystemlibrary.tnssurvey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelix.surveysystemlibrary.R;

public class TNSCheckBox extends View {

	public RelativeLayout holder;
	public CheckBox checkBox;
	public TextView textView;
	public TNSAnswerVO answerVO;

	private Context mContext;
	private LayoutInflater vi;

	public TNSCheckBox(Context context) {
		super(context);
		this.mContext = context;
		vi = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so holder starts detached; the caller must add holder to a view
		// hierarchy for it to show.
		holder = (RelativeLayout)vi.inflate(R.layout.checkbox_with_text, null, false);
		checkBox = (CheckBox)holder.findViewById(R.id.checkbox);
		textView = (TextView)holder.findViewById(R.id.textview);
	}
}
