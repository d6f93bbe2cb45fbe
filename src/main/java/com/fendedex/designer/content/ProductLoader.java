/*
 * Loads a product pattern by its alias key, off the main thread, and returns it paired with the
 * product to edit. A positive cart item id picks the product saved for that cart item. Any other
 * id, including the -1 set by the two-argument constructor, makes the pattern build a new product.
 * No result is kept, so every start runs the whole load again.
 */
package com.fendedex.designer.content;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Pair;

import com.fendedex.designer.components.ProductPattern;
import com.fendedex.designer.components.ProductPatternLoader;
import com.fendedex.designer.database.DesignerHelper;
import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.valueObjectsNew.Product;

public class ProductLoader extends AsyncTaskLoader<Object> {
  protected final String str_productAliaskey;
  protected final long   int_cartitemId;

  public ProductLoader(Context context, String productAliaskey) {
    this(context, productAliaskey, -1);
  }

  public ProductLoader(Context context, String productAliaskey, long cartitemId) {
    super(context);

    this.str_productAliaskey = productAliaskey;
    this.int_cartitemId = cartitemId;
  }

  @Override
  public Pair<ProductPattern, Product> loadInBackground() {
    Context ctx = getContext();
    ProductPattern productPattern = ProductPatternLoader.load(this.str_productAliaskey, ctx);
    
    Product product = null;
    // Only ids above zero count as cart items, so both -1 and 0 lead to a new product.
    if (int_cartitemId > 0) {
      // Load existing product of the cart item
      product = DesignerHelper.getProduct(OpenHelper.getInstance(ctx), int_cartitemId);
    } else {
      // Create new product with default data from pattern
      product = productPattern.createNewProduct();
    }

    return Pair.create(productPattern, product);
  }

  @Override
  protected void onStartLoading() {
    forceLoad();
  }

  @Override
  protected void onStopLoading() {
    cancelLoad();
  }

  @Override
  protected void onReset() {
    super.onReset();

    // Ensure the loader is stopped
    onStopLoading();
  }

}
