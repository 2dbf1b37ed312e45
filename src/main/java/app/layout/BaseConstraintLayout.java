/*
 * Abstract constraint layout that implements ViewContract, is built without attributes and shares
 * a zero initial state.
 */
package app.layout;

import android.content.Context;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.view.ViewContract;

public abstract class BaseConstraintLayout extends ConstraintLayout implements ViewContract {

	protected BaseConstraintLayout(Context context) {
		super(context, null);
	}

	public static final int initialState = 0;

}
