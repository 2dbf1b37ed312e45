package app.layout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.view.ViewContract;

public abstract class BaseConstraintLayout extends ConstraintLayout implements ViewContract {

	protected BaseConstraintLayout() {
		super(null, null);
	}

	public static final int initialState = 0;

}
