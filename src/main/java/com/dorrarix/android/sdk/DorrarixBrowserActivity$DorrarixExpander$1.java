package com.dorrarix.android.sdk;

import android.view.View;

class DorrarixBrowserActivity$DorrarixExpander$1
	implements android.view.View.OnClickListener
{

	final DorrarixBrowserActivity$DorrarixExpander this$1;
	final DorrarixBrowserActivity val$outer;

	@Override
	public void onClick(View view)
	{
		// Any tap on the view starts the expander's exit with 500.
		this$1.exit(500);
	}

	DorrarixBrowserActivity$DorrarixExpander$1(DorrarixBrowserActivity$DorrarixExpander axonixexpander, DorrarixBrowserActivity axonixbrowseractivity)
	{
		super();
		this$1 = axonixexpander;
		val$outer = axonixbrowseractivity;
	}
}
