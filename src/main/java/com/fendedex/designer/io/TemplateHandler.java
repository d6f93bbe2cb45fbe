/*
 * Syncs design templates, and the per-product category lists that reference them, into the catalog
 * provider by appending ContentProviderOperations to lists the caller owns. A sync is a session:
 * init snapshots the stored product and template alias keys, and processTemplate upserts delivered
 * templates and records their keys. processMotivList rebuilds each known product's categories and
 * template links, and finish queues deletes for stored templates the session did not deliver. The
 * snapshot sets and the keep set are state shared across these calls, so init must run before the
 * others. processMotivList picks its template filter by whether processTemplate has already run in
 * the session.
 */
package com.fendedex.designer.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fendedex.designer.provider.CatalogContract;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateHandler {
    private Context context;

    /**
     * Product alias keys stored at init; processMotivList only touches products in this set.
     */
    private HashSet<String> productSet;
    /**
     * Template alias keys stored at init. They choose update versus insert in processTemplate and
     * are the delete candidates in finish.
     */
    private HashSet<String> templateSet;
    /**
     * Alias keys of templates delivered since init. finish keeps these, and once any template was
     * delivered, processMotivList links only to them.
     */
    private HashSet<String> templateKeepSet;
    private boolean isIncremental;
    /**
     * Set by init and cleared by finish; only processTemplate checks it.
     */
    private boolean isInitialized = false;
    /**
     * True once processTemplate has handled at least one template since init.
     */
    private boolean isChanged = false;
    /**
     * TEMPLATE_SYNCED of the first row loadTemplateSet reads; left unchanged when no template is
     * stored.
     */
    private long lastSynced;
    private final int overviewImageWidth;

    public TemplateHandler(Context context) {
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Half of the shorter screen side in pixels, so the value does not depend on orientation.
        // For example, 1080 x 1920 gives 1080 >> 1 = 540.
        overviewImageWidth = Math.min(metrics.widthPixels, metrics.heightPixels) >> 1;
    }

    /**
     * Starts a session: it snapshots both key sets from the provider, empties the keep set and
     * clears isChanged. Calling it again discards the state of the previous session.
     */
    public void init() {
        productSet = loadProductSet();
        templateSet = loadTemplateSet();
        templateKeepSet = new HashSet<>();

        isIncremental = templateSet != null && templateSet.size() > 0;
        isInitialized = true;
        isChanged = false;
    }

    /**
     * Ends the session. Only if templates were delivered does it queue a delete for each stored
     * template that was not delivered, so a session with no templates deletes nothing rather than
     * wiping the table.
     */
    public void finish(ArrayList<ContentProviderOperation> batch) {
        isInitialized = false;

        // delete all known templates that were not part of this sync
        if (isChanged) {
            for (String templateAliaskey: templateSet) {
                if (!templateKeepSet.contains(templateAliaskey)) {
                    batch.add(ContentProviderOperation
                            .newDelete(CatalogContract.Templates.buildAliaskeyUri(templateAliaskey))
                            .build()
                    );
                }
            }
        }

    }

    /**
     * Replaces the category list of one product: it queues a delete of the existing categories,
     * then an insert per category that has a template array, each followed by link rows for its
     * usable templates. Nothing is queued for products missing from the init snapshot. It relies
     * on init having filled productSet and has no isInitialized check.
     */
    public void processMotivList(String productAliaskey, JSONObject jsonMotivList, ArrayList<ContentProviderOperation> operationList) {
        JSONArray categoryList, templateList;
        int categoryCount, categoryIndex, templateCount;
        JSONObject attributes;
        int referenceIndex;

        if (productSet.contains(productAliaskey)) {
            operationList.add(ContentProviderOperation
                    .newDelete(CatalogContract.ListCategories.buildProductUri(productAliaskey))
                    .build());

            categoryList = jsonMotivList.optJSONArray("category");
            categoryCount = categoryList.length();
            for (categoryIndex = 0; categoryIndex < categoryCount; categoryIndex++) {
                // Categories without a template array are skipped, but categoryIndex still
                // advances, so the stored positions can have gaps.
                if (categoryList.optJSONObject(categoryIndex).has("template")) {
                    attributes = categoryList.optJSONObject(categoryIndex).optJSONObject("@attributes");
                    operationList.add(ContentProviderOperation.newInsert(CatalogContract.ListCategories.CONTENT_URI)
                            .withValue("LISTCATEGORIE_ALIASKEY", attributes.optString("aliaskey"))
                            .withValue("PRODUCT_ALIASKEY", productAliaskey)
                            .withValue("LISTCATEGORIE_LABEL", attributes.optString("label"))
                            .withValue("LISTCATEGORIE_ICON", attributes.optString("icon"))
                            .withValue("LISTCATEGORIE_POSITION", categoryIndex)
                            .build());

                    templateList = categoryList.optJSONObject(categoryIndex).optJSONArray("template");
                    templateCount = templateList.length();
                    // index of the category insert, used as back reference by its template rows
                    referenceIndex = operationList.size() - 1;
                    for (int templateIndex = 0; templateIndex < templateCount; templateIndex++) {
                        String templateAliaskey = templateList.optJSONObject(templateIndex).optString("@value");
                        // custom-picture is never linked. If it is the category's only entry, the
                        // last queued operation is still the category insert, so removing it drops
                        // the category that would otherwise be empty.
                        if ("custom-picture".equals(templateAliaskey)) {
                            if (templateCount == 1) {
                                operationList.remove(operationList.size() - 1);
                            }
                        } else {
                            // Before any template arrives in this session, any template stored at
                            // init may be linked. Once processTemplate has run, only templates
                            // delivered in this session qualify, which matches what finish will
                            // keep.
                            if ((!isChanged && templateSet.contains(templateAliaskey)) || (isChanged && templateKeepSet.contains(templateAliaskey))) {
                                // The back reference fills LISTCATEGORIE_ID from the result of the
                                // category insert when the batch is applied. The link rows must
                                // therefore stay in the same list as that insert, and the list
                                // must not be reordered before it is applied. The position is the
                                // template's array index.
                                operationList.add(ContentProviderOperation.newInsert(CatalogContract.Templates2ListCategories.CONTENT_URI)
                                        .withValueBackReference("LISTCATEGORIE_ID", referenceIndex)
                                        .withValue("TEMPLATE_ALIASKEY", templateAliaskey)
                                        .withValue("TEMPLATE2LISTCATEGORIE_POSITION", templateIndex)
                                        .build());
                            } else {
                                // The same removal applies to a lone unusable template. With more
                                // entries the category stays even if none of them gets linked.
                                if (templateCount == 1) {
                                    operationList.remove(operationList.size() - 1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Upserts each delivered template with its attributes, then replaces its image and text
     * configs with queued deletes followed by fresh inserts. It throws IllegalStateException
     * outside a session started by init. A null or empty list changes nothing, not even isChanged.
     */
    public void processTemplate(JSONArray jsonTemplateList, ArrayList<ContentProviderOperation> operationList) {
        int listLength;
        JSONObject jsonTemplate, attributes;
        String templateAliaskey;
        ContentProviderOperation.Builder builder;
        String background, overlayAliaskey;
        JSONArray configList;
        int configLength;

        if (!isInitialized) {
            throw new IllegalStateException("TemplateHandler not initialized.");
        }

        if (jsonTemplateList != null && jsonTemplateList.length() > 0) {

            listLength = jsonTemplateList.length();
            for (int listIndex = 0; listIndex < listLength; listIndex++) {
                jsonTemplate = jsonTemplateList.optJSONObject(listIndex);

                attributes = jsonTemplate.optJSONObject("@attributes");
                templateAliaskey = attributes.optString("aliaskey");
                // origaliaskey, when present, overrides aliaskey as the stored key. For example,
                // aliaskey a1 with origaliaskey a0 is stored, kept and configured as a0.
                templateAliaskey = attributes.optString("origaliaskey", templateAliaskey);

                templateKeepSet.add(templateAliaskey);
                isChanged = true;

                // Stored templates get an update that stamps the synced and modified times. New
                // ones are inserted with their key and no timestamps.
                if (templateSet.contains(templateAliaskey)) {
                    builder = ContentProviderOperation.newUpdate(CatalogContract.Templates.buildAliaskeyUri(templateAliaskey))
                            .withValue("TEMPLATE_SYNCED", System.currentTimeMillis())
                            .withValue("TEMPLATE_MODIFIED", System.currentTimeMillis());
                } else {
                    builder = ContentProviderOperation.newInsert(CatalogContract.Templates.CONTENT_URI)
                            .withValue("TEMPLATE_ALIASKEY", templateAliaskey);
                }

                builder.withValue("TEMPLATE_WIDTH", attributes.optInt("width"))
                        .withValue("TEMPLATE_HEIGHT", attributes.optInt("height"))
                        .withValue("TEMPLATE_TYPE", attributes.optString("type"));

                background = attributes.optString("background", null);
                // Background is written only when non-empty, so an update without this attribute
                // leaves the stored value as it is.
                if (!TextUtils.isEmpty(background)) {
                    builder.withValue("TEMPLATE_BACKGROUND", background);
                }

                // The overlay key wins; a template without one is rendered under its alias key.
                overlayAliaskey = attributes.optString("aliaskey", null);
                // The fallback is aliaskey, not origaliaskey. In the example above, with no
                // overlay attribute, the overlay becomes a1 while the template is stored as a0.
                overlayAliaskey = attributes.optString("overlay", overlayAliaskey);
                if (!TextUtils.isEmpty(overlayAliaskey)) {
                    builder.withValue("TEMPLATE_OVERLAY", overlayAliaskey);
                }

                operationList.add(builder.build());

                // The configs are deleted before reinsertion, so a template whose new data has no
                // image or textLine entries ends up with no configs of that kind.
                operationList.add(ContentProviderOperation
                        .newDelete(CatalogContract.TemplateTextConfigs.buildTemplateAliaskeyUri(templateAliaskey))
                        .build());
                operationList.add(ContentProviderOperation
                        .newDelete(CatalogContract.TemplateImageConfigs.buildTemplateAliaskeyUri(templateAliaskey))
                        .build());

                if (jsonTemplate.has("image")) {
                    configList = jsonTemplate.optJSONArray("image");
                    configLength = configList.length();
                    // Each image config's z-index is its position in the image array.
                    for (int index = 0; index < configLength; index++) {
                        attributes = configList.optJSONObject(index).optJSONObject("@attributes");
                        operationList.add(ContentProviderOperation.newInsert(CatalogContract.TemplateImageConfigs.CONTENT_URI)
                                .withValue("TEMPLATE_ALIASKEY",templateAliaskey)
                                .withValue("TEMPLATEIMAGECONFIG_X", attributes.optInt("x"))
                                .withValue("TEMPLATEIMAGECONFIG_Y", attributes.optInt("y"))
                                .withValue("TEMPLATEIMAGECONFIG_WIDTH", attributes.optInt("width"))
                                .withValue("TEMPLATEIMAGECONFIG_HEIGHT", attributes.optInt("height"))
                                .withValue("TEMPLATEIMAGECONFIG_ROTATION", attributes.optInt("rotation"))
                                .withValue("TEMPLATEIMAGECONFIG_ZINDEX", index)
                                .build());
                    }
                }
                if (jsonTemplate.has("textLine")) {
                    configList = jsonTemplate.optJSONArray("textLine");
                    configLength = configList.length();
                    for (int index = 0; index < configLength; index++) {
                        attributes = configList.optJSONObject(index).optJSONObject("@attributes");
                        operationList.add(ContentProviderOperation.newInsert(CatalogContract.TemplateTextConfigs.CONTENT_URI)
                                .withValue("TEMPLATE_ALIASKEY", templateAliaskey)
                                .withValue("TEMPLATETEXTCONFIG_KEY", attributes.optString("id"))
                                .withValue("TEMPLATETEXTCONFIG_VALUE", attributes.optString("value"))
                                .withValue("TEMPLATETEXTCONFIG_LABEL", attributes.optString("label"))
                                .withValue("TEMPLATETEXTCONFIG_MAXCHARS",
                                        attributes.optInt("maxChars"))
                                .build());
                    }
                }
            }
        }
    }

    /**
     * Reads all stored template alias keys through the sync-adapter URI and also stores
     * TEMPLATE_SYNCED of the first row in lastSynced. The query passes no sort order, so the
     * provider decides which row comes first. It returns an empty set, never null, when there is
     * no cursor or no row.
     */
    private HashSet<String> loadTemplateSet() {
        Uri uri;
        String[] projection;
        Cursor cursor;
        HashSet<String> templateSet;

        uri = CatalogContract.addCallerIsSyncAdapterParameter(CatalogContract.Templates.CONTENT_URI);
        projection = new String[] {
                "TEMPLATE_ALIASKEY",
                "TEMPLATE_SYNCED"};

        cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor == null) {
            templateSet = new HashSet<>();
        } else {
            if (cursor.getCount() < 1) {
                templateSet = new HashSet<>();
                cursor.close();
            } else {
                templateSet = new HashSet<>();
                cursor.moveToNext();
                templateSet.add(cursor.getString(0));
                lastSynced = cursor.getLong(1);
                while (cursor.moveToNext()) {
                    templateSet.add(cursor.getString(0));
                }
                cursor.close();
            }
        }
        return templateSet;
    }

    /**
     * Reads all stored product alias keys through the sync-adapter URI into a fresh set. The set
     * is empty, never null, when the query returns no cursor or no rows.
     */
    private HashSet<String> loadProductSet() {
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
