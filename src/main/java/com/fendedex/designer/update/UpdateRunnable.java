/*
 * Base for update steps run as Runnable, holding the Context they use.
 */
package com.fendedex.designer.update;

import android.content.Context;

public abstract class UpdateRunnable implements Runnable {
	protected Context obj_context;
	
	public UpdateRunnable(Context context) {
		this.obj_context = context;
	}
}
