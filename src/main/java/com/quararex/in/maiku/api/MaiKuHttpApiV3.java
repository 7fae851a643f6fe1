/*
 * Wraps the note service's HTTP endpoints for sync and accounts: reading sync metadata, categories
 * and notes, posting notes, categories and attachments, and logging in, registering and activating
 * users. Each call builds a JSON body or a URL, sends it through HttpUtil, and parses the reply
 * with Json or JsonParser. Write calls store the server's reply back into the local provider
 * through MaiKuStorageV3, so the local row gains the server id (rid) and version. postNoteRemote
 * is the longest path: it turns HTTP error codes into recovery steps such as posting a new note,
 * retrying with the server's version, or recreating a missing category. All methods are static,
 * and the only state they share is the UTC date formatter.
 */
package com.quararex.in.maiku.api;

import android.content.ContentResolver;
import android.util.Base64;
import android.util.Log;

import com.quararex.in.maiku.exception.ApiRequestErrorException;
import com.quararex.in.maiku.model.AttachFile;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.provider.MaikuContract;
import com.quararex.in.maiku.util.HttpUtil;
import com.quararex.in.maiku.util.Json;
import com.quararex.in.maiku.util.Lists;
import com.quararex.in.maiku.util.Maps;
import com.quararex.in.maiku.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MaiKuHttpApiV3 {

    public final static String app_download_source = "m-ap-p-x-2.2";

    /**
     * The pattern quotes T and Z as literals, so the trailing Z is correct only because the static
     * block below sets the zone to UTC. Without that block, device-local time would be written
     * with a Z suffix; for example, UTC noon would appear as 2020-01-02T12:00:00Z.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.CHINA);
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns null when HttpUtil yields no body. RemoteExecutor.execute reads the categories and
     * metadata arrays from this object and skips the whole sync on null.
     */
    public static Json getRemoteSyncInfo() throws Exception {
        String result = HttpUtil.get("http://sync.notes.example/v1/metadata-and-note-categories");
        if (result == null) {
            return null;
        }
        return new Json(result);
    }

    /**
     * Puts every top-level category before every child and keeps server order within each group,
     * so a caller that stores the list in order meets each top-level parent before its children.
     */
    public static List<Category> getRemoteCategorys() throws Exception {
        String result = HttpUtil.get("http://sync.notes.example/v1/note-categories");
        JSONArray jsonArray = new JSONArray(result);
        Category _category;
        Json json;
        JSONObject jObj;
        List<Category> categories = new ArrayList<Category>();
        List<Category> hasParentCategories = new ArrayList<Category>();
        for (int i = 0; i < jsonArray.length(); i++) {
            jObj = jsonArray.getJSONObject(i);
            json = new Json(jObj);
            // getString throws a JSONException if parentId is absent, so the key must be present
            // even for top-level categories; hasText treats an empty value as "no parent".
            String parentId = jObj.getString("parentId");
            _category = JsonParser.resultToCategory(json);
            if (StringUtil.hasText(parentId)) {
                hasParentCategories.add(_category);
            } else {
                categories.add(_category);
            }
        }
        categories.addAll(hasParentCategories);
        return categories;
    }

    /**
     * Creates the note when it has no rid, or updates it at its rid using the local version as the
     * server's precondition. On success the parsed reply replaces the local row, keeping the local
     * _id and category id. Returns without posting when no category with a rid can be found.
     */
    public static void postNoteRemote(Note note, ContentResolver contentResolver) throws Exception {

        // Tags are stored as one comma-separated string. Each piece is trimmed and empty pieces
        // are dropped, so "a, ,b" becomes ["a","b"].
        JSONArray tagJA = new JSONArray();
        String tag = note.getTags();
        if (StringUtil.hasText(tag)) {
            String[] tags = tag.split(",");
            for (String rawTag : tags) {
                String trimmed = rawTag.trim();
                if (trimmed.length() > 0) {
                    tagJA.put(trimmed);
                }
            }
        }
        JSONObject param = new JSONObject();
        param.put("title", note.getTitle());
        param.put("content", note.getContent());
        param.put("tags", tagJA);
        Category category = MaiKuStorageV3.getCategoryBy_ID(contentResolver, note.getCate_id());
        // A local category without a rid has never been posted, so the body uses the default
        // category's rid instead; the note's own cate_id is not changed on this path.
        if (category.getRid() == null) {
            category = MaiKuStorageV3.getDefaultCategory(contentResolver);
        }
        // No default category before a sync has brought the account's down: a later sync posts it.
        if (category == null) {
            return;
        }
        param.put("categoryId", category.getRid());
        String sourceUrl = note.getSourceUrl();
        if (sourceUrl == null) {
            sourceUrl = "";
        }
        param.put("sourceUrl", sourceUrl);
        // Both timestamps pass through the shared UTC formatter, giving values such as
        // 2020-01-02T03:04:05Z.
        param.put("updateTime", coverDate2StringFormat(note.getUpdateTime()));
        param.put("createTime", coverDate2StringFormat(note.getCreateTime()));
        param.put("importance", note.getImportanceStatus());
        param.put("deleted", note.getDelete() == 1);
        param.put("passwordHint", note.getPasswordHint());
        String password = note.getPassword();

        String url;
        // With no rid the server has never seen the note, so the body goes to the collection URL
        // to create it; otherwise it goes to the rid path to update it.
        if (note.getRid() == null) {
            url = "http://sync.notes.example/v1/note";
        } else {
            url = "http://sync.notes.example/v1/note" + "/" + note.getRid();
        }
        String result = null;
        Map<String, String> map = Maps.newHashMap();

        // Only encrypted notes get an X-Update-Control header. With a password, its Base64 form
        // goes into both the header and the body; for example, "abc" becomes "YWJj". Without a
        // password, skip-content is sent and the body's password stays as stored.
        if (note.getEncrypted() == 1) {
            if (StringUtil.hasText(password)) {
                map.put("X-Update-Control", "password=" + encodePassword(password));
                password = encodePassword(password);
            } else {
                map.put("X-Update-Control", "skip-content");
            }
        }

        // Unencrypted notes send the stored password unchanged.
        param.put("password", password);

        try {
            // The error code carried by ApiRequestErrorException selects one of the recoveries
            // below; any other code is rethrown to the caller.
            result = HttpUtil.postWithHeader(url, note.getVersion(), param, map);
        } catch (ApiRequestErrorException e) {
            String error = e.errorCode;
            // 404: post it as a new note in the default category
            if (error.equals("404")) {
                Category defaultCategory = MaiKuStorageV3.getDefaultCategory(contentResolver);
                // The note is moved locally as well, so the cate_id copied onto the reply at the
                // end points to the default category. The retry is a create, so it sends no
                // version.
                note.setCate_id(defaultCategory.get_ID());
                param.put("categoryId", defaultCategory.getRid());
                result = HttpUtil.postWithHeader("http://sync.notes.example/v1/note", null, param, map);
            } // 412: retry with the remote version if the checksums match, else post a copy
            else if (error.equals("412")) {
                // Reads the server copy. When the checksums are equal, the post is retried with
                // the server's version instead of creating a copy.
                Note remoteNote = getNoteRemote(note.getRid());
                if (remoteNote.getCheckSum() != null && remoteNote.getCheckSum().equals(note.getCheckSum())) {

                    try {
                        result = HttpUtil.postWithHeader(url, remoteNote.getVersion(), param, map);
                    } catch (ApiRequestErrorException e1) {
                        e1.printStackTrace();
                        // The version is read again and the post retried once more. If that
                        // attempt fails with a 409 while the note's category is gone from the
                        // server, the category is recreated as in the outer 409 branch; any other
                        // failure is rethrown.
                        Note noteRemote = getNoteRemote(note.getRid());
                        try {
                            result = HttpUtil.postWithHeader(url, noteRemote.getVersion(), param, map);
                        } catch (ApiRequestErrorException e2) {
                            e2.printStackTrace();
                            error = e2.errorCode;
                            if (error.equals("409") && !getCategoryExist(category.getRid())) {
                                category.setRid(null);
                                Category newCategory = postCategoryRemote(contentResolver, category);
                                param.put("categoryId", newCategory.getRid());
                                result = HttpUtil.postWithHeader("http://sync.notes.example/v1/note", null, param, map);

                            } else {
                                throw e2;
                            }
                        }
                    }
                } else {

                    // With different or missing checksums, the local note is detached from its rid
                    // and version, a fixed suffix is appended to its title, and it is posted as a
                    // new note with an empty id in the body.
                    note.setRid("");
                    note.setVersion("");
                    note.setTitle(note.getTitle() + " \u590d\u4ef6");

                    param.put("id", "");
                    param.put("title", note.getTitle());

                    result = HttpUtil.postWithHeader("http://sync.notes.example/v1/note", null, param, map);
                }
            } // 409 with a missing remote category: recreate the category and post as a new note
            else if (error.equals("409") && !getCategoryExist(category.getRid())) {
                // Clearing the rid makes postCategoryRemote pick the create URL and store the new
                // rid locally; the note is then created under that new category.
                category.setRid(null);
                Category newCategory = postCategoryRemote(contentResolver, category);
                param.put("categoryId", newCategory.getRid());
                result = HttpUtil.postWithHeader("http://sync.notes.example/v1/note", null, param, map);
            } else {
                throw e;
            }
        }
        // An empty or null reply leaves the local row untouched.
        if (StringUtil.hasText(result)) {
            Note _rNote = JsonParser.resultToNote(result);
            // The parsed reply is given the note's local _id and cate_id so that updateNoteBy_id
            // writes the same row; after a 404, cate_id already holds the default category.
            _rNote.set_ID(note.get_ID());
            _rNote.setCate_id(note.getCate_id());
            MaiKuStorageV3.updateNoteBy_id(contentResolver, _rNote);
        }
    }

    /**
     * Returns only the content field of a password-protected note. The password goes into the
     * X-Note-Password header exactly as given; unlike postNoteRemote, it is not Base64-encoded
     * here.
     */
    public static String getNoteContentByPwd(String rid, String password) throws Exception {
        String url = "http://sync.notes.example/v1/note" + "/" + rid;
        Map<String, String> map = new Hashtable<String, String>();
        map.put("X-Note-Password", password);
        String result = HttpUtil.getWithHeader(url, map);
        return new JSONObject(result).getString("content");
    }

    /**
     * noteID is appended to the path without any escaping.
     */
    public static Note getNoteRemote(String noteID) throws Exception {
        String url = "http://sync.notes.example/v1/note" + "/" + noteID;
        String result = HttpUtil.get(url);
        return JsonParser.resultToNote(result);
    }

    /**
     * Fetches many notes in one request by joining their rids into the path, so [a,b] becomes
     * .../notes/a,b. An empty input returns an immutable empty list without making a request. Any
     * Exception or Error is logged and swallowed, so the caller gets the notes parsed before the
     * failure, or an empty list.
     */
    public static List<Note> getNoteRemoteByGroup(List<String> noteIDList) throws Exception {
        List<Note> notes = null;
        if (noteIDList.size() == 0) {
            notes = Collections.emptyList();
        } else {
            notes = Lists.newArrayList();
            String url;
            String result;
            Note note;
            try {
                String params = StringUtil.join(noteIDList, ",");
                url = "http://sync.notes.example/v1/notes" + "/" + params;
                result = HttpUtil.get(url);
                if (result != null) {
                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject json;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        json = jsonArray.getJSONObject(i);
                        note = JsonParser.resultToNote(new Json(json));
                        notes.add(note);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            catch(Error e){
                e.printStackTrace();
            }
        }
        return notes;
    }

    private static String coverDate2StringFormat(Date date) {
        // Always uses the shared formatter, so the output is UTC with a literal Z.
        return dateFormat.format(date);
    }

    /**
     * Base64-encodes the US-ASCII bytes of the password.
     * 
     * @param psw
     *            provided password
     * @return encoded string
     */
    private static String encodePassword(String psw) throws UnsupportedEncodingException {
        byte bytes[] = psw.getBytes("US-ASCII");
        // NO_WRAP keeps line breaks out of the output, which matters because the value is placed
        // in the X-Update-Control header.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static boolean getCategoryExist(String rid) throws Exception {
        String result = HttpUtil.get("http://sync.notes.example/v1/note-categories");
        // Checks by a plain substring search of the raw category listing for the rid; the JSON is
        // not parsed.
        return result.contains(rid);
    }

    /**
     * if category is deleted, return this category
     */
    public static Category postCategoryRemote(ContentResolver contentResolver, Category category)
            throws Exception {
        String result = null;
        // A category flagged as deleted is removed remotely and locally, then returned as passed
        // in. Any other category is created (no rid) or updated (rid and version), and the
        // server's version is stored locally and returned.
        if (category.getDelete() == 1) {
            deleteCategoryRemote(contentResolver, category);
        } else {
            JSONObject param = new JSONObject();
            param.put("name", category.getName());
            // An accessLevel of 0 maps to private; any other value maps to public.
            param.put("accessLevel", category.getAccessLevel() == 0 ? "private" : "public");
            // The parent's local _pid is translated to its rid. A _pid of 0, or a parent not found
            // locally, leaves parentId as an empty string.
            long parentPid = category.get_pid();
            String parentRid = "";
            if (parentPid != 0) {
                Category pCategory = MaiKuStorageV3.getCategoryBy_ID(contentResolver, parentPid);
                if (pCategory != null) {
                    parentRid = pCategory.getRid();
                }
            }
            param.put("parentId", parentRid);

            String url;
            if (category.getRid() == null) {
                url = "http://sync.notes.example/v1/note-category";
            } else {
                url = "http://sync.notes.example/v1/note-category" + "/" + category.getRid();
            }
            result = HttpUtil.post(url, category.getVersion(), param);
            Category nCategory = JsonParser.resultToCategory(new Json(result));
            // The reply carries only server fields, so the local _id and the parent _pid are
            // restored before updateCategory writes the row.
            nCategory.set_ID(category.get_ID());
            nCategory.set_pid(parentPid);
            MaiKuStorageV3.updateCategory(contentResolver, nCategory);
            category = nCategory;
        }
        return category;

    }

    public static void deleteCategoryRemote(ContentResolver contentResolver, Category category)
            throws Exception {
        // The delete sends the category's version as its precondition. The local row is cleared
        // only after the HTTP call returns; if the call throws, the local row is kept.
        String url = "http://sync.notes.example/v1/note-category" + "/" + category.getRid();
        HttpUtil.delete(url, category.getVersion());
        MaiKuStorageV3.deleteCategoryBySyncFinishAction(contentResolver, category);

    }

    public static String postAttachFile(ContentResolver contentResolver, AttachFile attachFile)
            throws Exception {
        // Returns "" when the note is gone, when it has no rid yet, or when the attachment has no
        // file. Returns null when the note has a rid and a file is set, whether or not that file
        // is found on disk.
        String outcome = "";
        String rid = MaiKuStorageV3.getNoteRidBy_ID(attachFile.getNote_id(), contentResolver);
        // "" means the note no longer exists; null means it is not on the server yet, so the file
        // waits for a later sync.
        if ("".equals(rid)) {
            // Drops the local attachment row, since the note it belonged to no longer exists.
            MaiKuStorageV3.deleteAttachWith_ID(contentResolver, attachFile.getId());
            outcome = "";
        } else if (rid != null) {
            attachFile.setNoteRid(rid);
            File localFile = attachFile.getFile();
            if (localFile == null) {
                outcome = "";
            } else {
                String filePath = localFile.getPath();
                File file = new File(filePath);
                if (file.exists()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("noteId", rid);
                    // Any file type other than FILE_TYPE_ATTACHMENT is sent as embedded.
                    jsonObject.put("type", attachFile.getFileType() == AttachFile.FILE_TYPE_ATTACHMENT ? "attachment" : "embedded");
                    jsonObject.put("uploadTime",
                            coverDate2StringFormat(attachFile.getUploadTime()));
                    jsonObject.put("filename", attachFile.getFileName());
                    // The metadata travels as JSON in a form field named attachment, alongside the
                    // file part named file.
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    BasicNameValuePair pair = new BasicNameValuePair("attachment",
                            jsonObject.toString());
                    params.add(pair);
                    InputStream is = null;
                    String result = null;
                    try {

                        is = HttpUtil.uploadFile("http://sync.notes.example/v1/note-attachment", params,
                                new FileInputStream(file), "file", attachFile.getFileName());
                        // Reads the whole response into memory in 1 KB chunks; toString() decodes
                        // it with the platform default charset.
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int l = 0;
                        while ((l = is.read(buffer)) != -1) {
                            bs.write(buffer, 0, l);
                        }
                        result = bs.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    } finally {
                        // Closes the response stream whether the read succeeds or throws.
                        if (is != null) {
                            is.close();
                        }
                    }

                    if (result != null) {
                        JSONObject json = new JSONObject(result);
                        // getString throws if filename is missing, so such a reply raises a
                        // JSONException instead of skipping the update.
                        if (json.getString("filename") != null) {
                            AttachFile _attachFile = JsonParser.resultToAttach(json);
                            _attachFile.setNote_id(attachFile.getNote_id());
                            attachFile.setFinish(0);
                            attachFile.setUpdate(0);
                            // The row is matched by the attachment's local _id and overwritten
                            // with the server's values; note_id is copied across first so the row
                            // keeps its link to the local note.
                            contentResolver.update(MaikuContract.Attachs.CONTENT_URI,
                                    _attachFile.toUploadContentValue(), "_id = ? ",
                                    new String[] { String.valueOf(attachFile.getId()) });
                        }
                    }
                }
                outcome = null;
            }
        }
        return outcome;
    }

    /**
     * Sends product, auth and user ids to the sync service and returns the parsed reply; userLogin
     * below sends the same body without userId.
     */
    public static Json userLoginWithUserId(String productId, String authId, String userId)
            throws Exception {
        JSONObject param = new JSONObject();
        param.put("productId", productId);
        param.put("authId", authId);
        param.put("userId", userId);
        String result = HttpUtil.post("http://sync.notes.example/v1/account/authenticate", null, param);
        return new Json(new JSONObject(result));
    }

    public static Json userLogin(String productId, String authId) throws Exception {
        JSONObject param = new JSONObject();
        param.put("productId", productId);
        param.put("authId", authId);
        String result = HttpUtil.post("http://sync.notes.example/v1/account/authenticate", null, param);
        return new Json(new JSONObject(result));
    }

    public static Json userLoginOwnerOA(String type, String username, String password)
            throws Exception {
        // The credentials go UTF-8 URL-encoded in the query string of a bodyless POST, and the
        // passport service's JSON reply is returned unparsed beyond wrapping.
        String url = "http://passport.notes.example" + "/service/mobileauthenticate?type=" + type
                + "&username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        String result = HttpUtil.post(url, null, null);
        return new Json(new JSONObject(result));
    }

    public static Json userEmailRegister(String email, String pwd) throws Exception {
        // Registration uses the same query-string scheme as the login above, with the type fixed
        // to email.
        String url = "http://passport.notes.example" + "/service/register?" + "type=" + "email"
                + "&username=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + URLEncoder.encode(pwd, "UTF-8");
        String result = HttpUtil.post(url, null, null);
        return new Json(new JSONObject(result));
    }

    public static Json userLoginOA(String sessinID) throws Exception {
        String baseUrl = "http://passport.notes.example" + "/service/mobileauthenticate?type=" + "woav2"
                + "&appid=" + "YOUR_APP_ID";
        // Newlines are stripped from the session id, since a raw line break would end up inside
        // the URL.
        String url = baseUrl + "&sessionId=" + sessinID.replaceAll("\n", "");
        // the session id is left out of the log
        Log.w("dev", "url " + baseUrl);
        String result = HttpUtil.post(url, null, null);
        return new Json(new JSONObject(result));
    }

    /**
     * Activates the account with a nickname and an inviter id. source is always sent empty, and
     * the reply is not read.
     */
    public static void userActivate(String nickName, int inviterId, String token) throws Exception {
        JSONObject param = new JSONObject();
        param.put("nickname", nickName);
        param.put("inviterId", inviterId);
        param.put("source", "");
        HttpUtil.post("http://sync.notes.example/v1/account/activate", null, param);
    }

}
