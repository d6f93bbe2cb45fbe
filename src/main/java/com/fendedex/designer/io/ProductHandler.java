/*
 * Turns a product catalog delivered as JSON into ContentProviderOperation lists that bring the
 * local catalog provider in line with it. processProducts compares the delivered alias keys with
 * the keys currently stored, as read by loadProductSet, and queues an insert, update or delete per
 * product. processProductOrder rebuilds the ordering and group tables from scratch. Both methods
 * only append to the caller's list and never apply it, so nothing changes until the caller runs
 * the batch. The product set they read reflects the provider at call time, not operations still
 * waiting in a list.
 */
package com.fendedex.designer.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fendedex.designer.components.ProductPattern;
import com.fendedex.designer.components.ProductPatternLoader;
import com.fendedex.designer.provider.CatalogContract;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductHandler {

    /**
     * Used for resources when loading patterns and for the content resolver when reading stored
     * keys.
     */
    private Context context;

    public ProductHandler(Context context) {
        this.context = context;
    }

    /**
     * Queues one insert or update per delivered product and, when the provider already held
     * products, a delete for every stored key the delivery no longer contains. Entries that are
     * not JSON objects or lack PRODUCT_ALIASKEY are skipped.
     */
    public void processProducts(JSONArray jsonProductList, ArrayList<ContentProviderOperation> operationList) {
        HashSet<String> productSet = loadProductSet();
        JSONObject jsonProduct;
        String productAliaskey;
        int listLength;
        boolean isIncremental;

        // With an empty store every product is new and nothing can be removed, so the first sync
        // is a pure insert pass. loadProductSet never returns null, so only the size check
        // decides.
        isIncremental = productSet != null && productSet.size() > 0;

        listLength = jsonProductList.length();
        for (int listIndex = 0; listIndex < listLength; listIndex++) {
            jsonProduct = jsonProductList.optJSONObject(listIndex);
            if (jsonProduct != null && jsonProduct.has("PRODUCT_ALIASKEY")) {
                productAliaskey = jsonProduct.optString("PRODUCT_ALIASKEY");

                // Example: stored {A, B} and delivered [A, C] give an update for A and an insert
                // for C, and after the loop a delete for B.
                buildUpdateOperation(jsonProduct, !isIncremental || !productSet.contains(productAliaskey), operationList);

                // The key is removed even when buildUpdateOperation queues nothing because no
                // pattern was found, so such a stored product is neither updated nor deleted.
                productSet.remove(productAliaskey);
            }
        }

        // products left in the set are no longer delivered and get deleted
        if (isIncremental) {
            for (String aliaskey:productSet) {
                operationList.add(buildDeleteOperation(aliaskey));
            }
        }

    }

    /**
     * Rebuilds the display order: every ProductOrder and ProductGroups row is deleted first, then
     * rows are inserted for the JSON entries at their array index. Because the deletes are
     * appended before the inserts, they run first when the list is applied in order.
     */
    public void processProductOrder(JSONArray jsonProductOrder, ArrayList<ContentProviderOperation> operationList) {
        int orderLength;
        JSONObject orderlistItem;
        String itemType, itemAliaskey, productAliaskey;
        JSONArray groupItems;
        int groupLength;
        HashSet<String> productSet;

        operationList.add(ContentProviderOperation.newDelete(CatalogContract.ProductOrder.CONTENT_URI).build());
        operationList.add(ContentProviderOperation.newDelete(CatalogContract.ProductGroups.CONTENT_URI).build());

        // Only products already stored when this runs are linked or ordered. Unknown keys are
        // dropped and leave gaps in the positions, e.g. order [P1, X, P2] with X unknown yields
        // positions 0 and 2.
        productSet = loadProductSet();

        orderLength = jsonProductOrder.length();
        for (int orderPosition=0; orderPosition<orderLength; orderPosition++) {
            orderlistItem = jsonProductOrder.optJSONObject(orderPosition);
            itemType = orderlistItem.optString("TYPE");
            itemAliaskey = orderlistItem.optString("ALIASKEY");

            if ("GROUP".equals(itemType)) {

                // A group row and its order row are inserted even if none of its products is
                // known. The label falls back to a fixed text when LABEL is missing.
                operationList.add(ContentProviderOperation.newInsert(CatalogContract.ProductGroups.CONTENT_URI)
                        .withValue("PRODUCTGROUP_ALIASKEY", itemAliaskey)
                        .withValue("PRODUCTGROUP_LABEL", orderlistItem.optString("LABEL", "Smartphone-H\u00fcllen"))
                        .build());

                groupItems = orderlistItem.optJSONArray("GROUPPRODUCTS");
                groupLength = groupItems.length();
                for (int groupPosition=0; groupPosition<groupLength; groupPosition++) {
                    productAliaskey = groupItems.optJSONObject(groupPosition).optString("ALIASKEY");

                    if (productSet.contains(productAliaskey)) {
                        // The position is the product's index inside GROUPPRODUCTS, so skipped
                        // unknown products leave gaps here too.
                        operationList.add(ContentProviderOperation.newInsert(CatalogContract.Product2ProductGroups.CONTENT_URI)
                                .withValue("PRODUCTGROUP_ALIASKEY", itemAliaskey)
                                .withValue("PRODUCT_ALIASKEY", productAliaskey)
                                .withValue("PRODUCT2PRODUCTGROUPS_POSITION", groupPosition)
                                .build());
                    }
                }

                operationList.add(ContentProviderOperation.newInsert(CatalogContract.ProductOrder.CONTENT_URI)
                        .withValue("ITEM_ALIASKEY", itemAliaskey)
                        .withValue("ITEM_TYPE", itemType)
                        .withValue("PRODUCTORDER_POSITION",orderPosition)
                        .build());

            } else {
                if (productSet.contains(itemAliaskey)) {
                    operationList.add(ContentProviderOperation.newInsert(CatalogContract.ProductOrder.CONTENT_URI)
                            .withValue("ITEM_ALIASKEY",itemAliaskey)
                            .withValue("ITEM_TYPE", itemType)
                            .withValue("PRODUCTORDER_POSITION",orderPosition)
                            .build());
                }
            }
        }

    }

    /**
     * Builds the products row from the JSON entry and the pattern that ProductPatternLoader finds
     * for the alias key; with no pattern nothing is queued. isNew selects an insert on the table
     * URI, otherwise an update addressed by the alias-key URI. Missing JSON fields fall back to
     * the defaults given in the opt calls, the label to the pattern's name.
     */
    private void buildUpdateOperation(JSONObject jsonProduct, boolean isNew, ArrayList<ContentProviderOperation> operationList) {

        String productAliaskey;
        ProductPattern pattern;
        ContentProviderOperation.Builder builder;

        productAliaskey = jsonProduct.optString("PRODUCT_ALIASKEY", "");
        pattern = ProductPatternLoader.load(productAliaskey, context.getResources());

        if (pattern != null) {

            if (isNew) {
                builder = ContentProviderOperation.newInsert(CatalogContract.Products.CONTENT_URI);
            } else {
                builder = ContentProviderOperation.newUpdate(CatalogContract.Products.buildAliaskeyUri(productAliaskey));
            }

            // Modified and synced both get the current time, each from its own clock read.
            builder.withValue("PRODUCT_ALIASKEY", productAliaskey)
                    .withValue("PRODUCT_BASEPRICE", jsonProduct.optDouble("unitprice", 0))
                    .withValue("PRODUCT_READY4SHIPMENT", jsonProduct.optInt("ready4shipment", 48))
                    .withValue("PRODUCT_HASEXTRACHARGEFEATURES", pattern.hasExtraChargeFeatures() ? 1 : 0)
                    .withValue("PRODUCT_LABEL", jsonProduct.optString("name", pattern.getName()))
                    .withValue("PRODUCT_DELIVERABLESTATUS", jsonProduct.optString("PRODUCT_DELIVERABLESTATUS", "050"))
                    .withValue("PRODUCT_MODIFIED", System.currentTimeMillis())
                    .withValue("PRODUCT_SYNCED", System.currentTimeMillis());

            operationList.add(builder.build());
        }

    }

    private ContentProviderOperation buildDeleteOperation(String productAliaskey) {
        return ContentProviderOperation
                .newDelete(CatalogContract.Products.buildAliaskeyUri(productAliaskey))
                .build();
    }

    /**
     * Reads every stored product alias key through the sync-adapter URI. It returns an empty set,
     * never null, when the query yields no cursor or no rows, and closes the cursor on both paths
     * that obtain one.
     */
    public HashSet<String> loadProductSet() {
        Uri uri;
        String[] projection;
        Cursor cursor;
        HashSet<String> productSet;

        uri = CatalogContract.addCallerIsSyncAdapterParameter(CatalogContract.Products.CONTENT_URI);
        projection = new String[] {"PRODUCT_ALIASKEY"};

        cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            productSet = new HashSet<>();
        } else {
            if (cursor.getCount() < 1) {
                productSet = new HashSet<>();
                cursor.close();
            } else {
                productSet = new HashSet<>();
                while (cursor.moveToNext()) {
                    productSet.add(cursor.getString(0));
                }
                cursor.close();
            }
        }
        return productSet;
    }

}
