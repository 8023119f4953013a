/*
 * Stand-in for AdWhirl's adapter base: there is no ad mediation service here. An adapter holds its
 * layout weakly and shows its network's banner there when handle() is called.
 */
package com.adwhirl.adapters;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.obj.Ration;

import java.lang.ref.WeakReference;

public abstract class AdWhirlAdapter {
	protected final WeakReference<AdWhirlLayout> adWhirlLayoutReference;
	protected final Ration ration;

	public AdWhirlAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
		adWhirlLayoutReference = new WeakReference<AdWhirlLayout>(adWhirlLayout);
		this.ration = ration;
	}

	public abstract void handle();
}
