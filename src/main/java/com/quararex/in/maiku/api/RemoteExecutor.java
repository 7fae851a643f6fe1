/*
 * Pulls the server's state into the local provider in one pass, categories first and then notes.
 * execute reads the sync metadata and reconciles categories by rid, adding new ones, updating
 * those whose version changed, and deleting those the server dropped. It then maps each category
 * rid to its local _id so saved notes can be linked to their local category. Notes whose version
 * differs locally are fetched in batches of five, saved, and announced by a reload broadcast, and
 * their tags are added afterwards. Finally, local notes the server no longer lists are marked
 * deleted. The context given to execute is kept for broadcasting, so the helpers depend on execute
 * running first.
 */
package com.quararex.in.maiku.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.provider.MaikuContract;
import com.quararex.in.maiku.service.SyncService;
import com.quararex.in.maiku.util.Json;
import com.quararex.in.maiku.util.Lists;
import com.quararex.in.maiku.util.Maps;
import com.quararex.in.maiku.util.StringUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteExecutor {

    private ContentResolver mResolver;
    /**
     * Set only by execute; read by sendCateogoryReloadBroadcast.
     */
    private Context mContext;

    public RemoteExecutor(ContentResolver contentResolver) {
        this.mResolver = contentResolver;
    }

    /**
     * Does nothing when the metadata call returns null. The rid-to-_id map is built after
     * syncCategories, which copies the local _id onto every category already stored.
     */
    public void execute(Context context) throws Exception {
        this.mContext = context;

        Json syncInfo = MaiKuHttpApiV3.getRemoteSyncInfo();

        if (null != syncInfo) {
            JSONObject syncJson = syncInfo.getJson();
            List<Category> categoryList = syncCategories(syncJson);

            Map<String, Long> categoriesMap = Maps.newHashMap();
            for (Category category : categoryList) {
                categoriesMap.put(category.getRid(), category.get_ID());
            }
            syncRemoteNoteByCategoryMap(categoriesMap, syncJson.getJSONArray("metadata"));

        }
    }

    /**
     * Orders top-level categories before children so that updateCategoryPid can usually find the
     * parent already stored. It then adds new categories, updates only those whose version
     * changed, and deletes local categories that have a rid the server no longer lists.
     */
    private List<Category> syncCategories(JSONObject json) throws JSONException {

        List<Category> categoryList = Lists.newArrayList();
        List<Category> hasParentCategories = Lists.newArrayList();

        JSONArray jsonArray = json.getJSONArray("categories");

        JSONObject jObj = null;
        Json categoryJson = null;
        Category _category;

        for (int i = 0; i < jsonArray.length(); i++) {

            jObj = jsonArray.getJSONObject(i);
            categoryJson = new Json(jObj);
            String pId = jObj.getString("parentId");
            _category = JsonParser.resultToCategory(categoryJson);
            if (StringUtil.hasText(pId)) {
                hasParentCategories.add(_category);
            } else {
                categoryList.add(_category);
            }
        }
        categoryList.addAll(hasParentCategories);
        List<Category> localCategoryList = MaiKuStorageV3
                .getLocalSimplePropertyCategorys(mResolver);

        for (Category category : categoryList) {
            boolean gotIt = false;
            Category selectCategory = null;
            for (Category localCategory : localCategoryList) {
                // Matching is by rid. Copying the local _id lets updateCategory and the caller's
                // rid map refer to the existing row.
                if (category.getRid().equals(localCategory.getRid())) {
                    gotIt = true;
                    selectCategory = localCategory;
                    category.set_ID(localCategory.get_ID());
                    break;
                }
            }
            if (gotIt) {
                // When the version is unchanged, no write happens, and the local parent link stays
                // as it is.
                if (!category.getVersion().equals(selectCategory.getVersion())) {
                    updateCategoryPid(category);
                    MaiKuStorageV3.updateCategory(mResolver, category);
                }
            } else {
                updateCategoryPid(category);
                MaiKuStorageV3.addCategory(mResolver, category);
            }

        }

        boolean gotIt;
        for (Category category : localCategoryList) {
            gotIt = false;
            for (Category remoteCategory : categoryList) {
                if (remoteCategory.getRid().equals(category.getRid())) {
                    gotIt = true;
                    break;
                }
            }
            // Local categories without a rid are never deleted here. Those whose rid is missing
            // remotely are deleted together with their notes.
            if (!gotIt && category.getRid() != null) {
                MaiKuStorageV3.deleteCategoryWithNoteByRID(mResolver, category);
            }
        }
        return categoryList;
    }

    /**
     * Resolves the parent's rid to its local _id through the provider. With no parent rid, or no
     * stored row for it, _pid stays as parsed.
     */
    private void updateCategoryPid(Category category) {
        String rid = category.getpCategory_rid();
        if (StringUtil.hasText(rid)) {
            Uri uri = MaikuContract.Categorys.buildCategoryRidURI(rid);
            Cursor cursor = mResolver.query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                long _pid = cursor.getInt(cursor
                        .getColumnIndex("_id"));
                category.set_pid(_pid);
            }
            cursor.close();
        }

    }

    private void syncRemoteNoteByCategoryMap(Map<String, Long> categoriesMap, JSONArray json) throws Exception {
        // Maps local rid to local version. A rid that is absent from the map, or that has another
        // version, is queued for fetching.
        Map<String, String> idVersionMap = MaiKuStorageV3.getLocalSimplePropertyNotes(mResolver);
        List<String> ridList = Lists.newArrayList();

        List<String> requestRidArr = Lists.newArrayList();
        StringBuilder tagBuilder = new StringBuilder();
        int noteSize = json.length();
        for (int i = 0; i < noteSize; i++) {
            JSONObject object = json.getJSONObject(i);
            String rid = object.getString("id");
            String remoteVersion = object.getString("version");
            String localVersion = idVersionMap.get(rid);
            if (localVersion == null || !localVersion.equals(remoteVersion)) {
                requestRidArr.add(rid);
            }
            // A batch goes out when five rids are queued or at the last metadata entry. For
            // example, 12 changed notes out of 12 entries give requests of 5, 5 and then 2.
            boolean isLastItem = (i == (noteSize - 1));
            int needReqCount = requestRidArr.size();
            // fetch changed notes in batches of five
            if (needReqCount == 5 || isLastItem) {
                if (needReqCount > 0) {
                    List<Note> noteRemoteByGroup = MaiKuHttpApiV3
                            .getNoteRemoteByGroup(requestRidArr);
                    for (Note note : noteRemoteByGroup) {
                        saveOrUpdateNote(idVersionMap, categoriesMap, note);
                        tagBuilder.append(note.getTags()).append(",");
                    }
                    // Broadcast once after each batch that fetched notes, not once per sync.
                    sendCateogoryReloadBroadcast();
                }
                requestRidArr.clear();
            }
            // Every listed rid is recorded, changed or not, so syncForeverDeleteNotes knows which
            // notes still exist on the server.
            ridList.add(rid);

        }
        // Tags from all fetched notes are joined with commas and split again, and each piece,
        // duplicates included, is passed to addTag.
        String[] split = tagBuilder.toString().split(",");
        for (String s : split) {
            MaiKuStorageV3.addTag(mResolver, s);
        }
        syncForeverDeleteNotes(ridList);
    }

    private void saveOrUpdateNote(Map<String, String> idVersionMap,
            Map<String, Long> categoriesMap, Note note) throws Exception {
        // A note whose category rid is not in the map keeps the cate_id set by the parser. Whether
        // to add or update is decided by the version map read before the sync.
        String cateRid = note.getCateRid();
        if (categoriesMap.containsKey(cateRid)) {
            note.setCate_id(categoriesMap.get(cateRid));
        }
        String rid = note.getRid();
        boolean isLocalNotExist = idVersionMap.get(rid) == null;
        if (isLocalNotExist) {
            MaiKuStorageV3.addNote(mResolver, note);
        } else {
            MaiKuStorageV3.updateNoteByRid(mResolver, note);
        }

    }

    private void sendCateogoryReloadBroadcast() {
        // Relies on mContext set by execute.
        Intent intent = new Intent("com.mknote.sync");
        intent.putExtra("status", SyncService.STATUS_CATEGORY_NEED_RELOAD);
        mContext.sendBroadcast(intent);
    }

    private void syncForeverDeleteNotes(List<String> ridList) {
        // Each rid is quoted with sqlEscapeString and joined, so [a,b] gives 'a','b' for the
        // not-in list. Rows of the current user outside that list get isDelete=1 by rid.
        StringBuilder sbu = new StringBuilder();
        for (String rid : ridList) {
            sbu.append(DatabaseUtils.sqlEscapeString(rid)).append(",");
        }
        String formatIds = sbu.length() == 0 ? "" : sbu.deleteCharAt(sbu.length() - 1).toString();

        // mark local notes whose rid is no longer on the server as deleted
        Cursor cursor = mResolver.query(MaikuContract.Notes.CONTENT_URI_FOREVER_DELETE,
                null, "rid not in (" + formatIds + ") and uid=?",
                new String[] { Inote.getUserSndaID() }, null);
        if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                values.put("isDelete", 1);
                String id = cursor.getString(cursor
                        .getColumnIndex("rid"));
                mResolver.update(MaikuContract.Notes.CONTENT_URI, values,
                        "rid=?", new String[] { id });
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

}
