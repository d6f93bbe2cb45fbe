package com.fendedex.designer.content;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.fendedex.designer.components.ProductPattern;
import com.fendedex.designer.components.ProductPatternLoader;

/**
 * Loads the ProductPattern of a product alias key through ProductPatternLoader.
 */
public class PatternLoader extends AsyncTaskLoader<ProductPattern> {
	protected final String str_productAliaskey;

	public PatternLoader(Context context, String productAliaskey) {
		super(context);

		this.str_productAliaskey = productAliaskey;
	}

	@Override
	public ProductPattern loadInBackground() {
		return ProductPatternLoader.load(this.str_productAliaskey, getContext());
	}

	@Override
	protected void onStartLoading() {
		// ProductPatternLoader caches the pattern, so reloading on each start is cheap.
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();

		onStopLoading();
	}
}
