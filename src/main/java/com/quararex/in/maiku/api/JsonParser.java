/*
 * Turns server JSON, wrapped in Json, into Category, Note and AttachFile objects. resultToNote
 * fills the note fields, then passes each entry of its attachments array to resultToAttach and
 * stamps the result with the note's rid. Every timestamp is parsed by one static formatter fixed
 * to UTC, and a string that does not fit its pattern throws ParseException to the caller.
 */
package com.quararex.in.maiku.api;

import com.quararex.in.maiku.model.AttachFile;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.util.Json;
import com.quararex.in.maiku.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * The quoted 'Z' is matched as literal text. Input looks like "2012-03-01T10:00:00Z", a UTC
     * time, so the formatter parses in UTC.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.CHINA);
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public JsonParser() {

    }

    public static Category resultToCategory(Json result) throws JSONException {
        Category category = new Category();

        String versionNumber = result.getString("version");
        // "private" maps to 0, and any other access level maps to 1.
        category.setAccessLevel("private".equals(result.getString("accessLevel")) ? 0 : 1);
        category.setName(result.getString("name"));
        String id = result.getString("id");
        category.setRid(id);
        String pid = result.getString("parentId");
        // A category whose parentId equals its own id is treated as top-level and stored with an
        // empty parent rid.
        if (id.equals(pid)) {
            category.setpCategory_rid("");
        } else {
            category.setpCategory_rid(pid);
        }
        String ndefault = result.getString("type");
        // "default" maps to 1, "normal" to 0, and any other type to 2.
        category.setDefault(ndefault.equals("default") ? 1 : ndefault.equals("normal") ? 0 : 2);
        category.setUserID(result.getString("userId"));

        category.setVersion(versionNumber);
        return category;
    }

    public static Note resultToNote(String jsonString) throws Exception {
        return resultToNote(new Json(jsonString));
    }

    public static Note resultToNote(Json result) throws Exception {
        Note note = new Note();
        note.setRid(result.getString("id"));
        note.setTitle(result.getString("title"));
        JSONArray tagsArray = result.getJson().getJSONArray("tags");
        // An empty tags array leaves the note's tags unset.
        if (tagsArray.length() > 0) {
            String tagsString = tagsArray.join(",");
            note.setTags(tagsString.replaceAll("\"", ""));
        }
        note.setCreateTime(coverString2DateFormat(result.getString("createTime")));
        note.setUpdateTime(coverString2DateFormat(result.getString("updateTime")));
        note.setVersion(result.getString("version"));
        note.setUserID(result.getString("userId"));
        note.setSourceUrl(result.getString("sourceUrl"));
        Boolean encrypted = result.getBoolean("encrypted");
        note.setEncrypted(encrypted ? 1 : 0);
        // Content and its MD5 checksum are filled only for unencrypted notes. Encrypted notes keep
        // only the flag and the password hint.
        if (!encrypted) {
            String content = result.getString("content");
            note.setContent(content);
            note.setCheckSum(StringUtil.md5(content));
        }

        note.setPasswordHint(result.getString("passwordHint"));
        boolean deleted = result.getBoolean("deleted");

        note.setDelete(deleted ? 1 : 0);
        note.setImportanceStatus(result.getInt("importance"));
        note.setCateRid(result.getString("categoryId"));
        JSONArray remoteAttaches = result.getJson().getJSONArray("attachments");
        List<AttachFile> onlineAttachList = new ArrayList<AttachFile>();
        for (int i = 0; i < remoteAttaches.length(); ++i) {
            JSONObject json = remoteAttaches.getJSONObject(i);
            AttachFile attach = resultToAttach(json);
            // Each attachment gets the parent note's rid, so it can be linked to the note later.
            attach.setNoteRid(note.getRid());
            onlineAttachList.add(attach);
        }

        note.setAttachFiles(onlineAttachList);
        return note;
    }

    public static AttachFile resultToAttach(JSONObject result) throws Exception {
        AttachFile attach = new AttachFile();
        attach.setRid(result.getString("id"));
        attach.setFileName(result.getString("filename"));
        attach.setFileSize(result.getDouble("filesize"));
        attach.setFileDownPath(result.getString("url"));
        attach.setUploadTime(coverString2DateFormat(result.getString("uploadTime")));
        attach.setChecksum(result.getString("checksum"));
        attach.setVersion(result.getString("version"));
        // Only the type "attachment" gives FILE_TYPE_ATTACHMENT; any other value is treated as
        // embedded.
        attach.setFileType("attachment".equals(result.getString("type"))
                ? AttachFile.FILE_TYPE_ATTACHMENT : AttachFile.FILE_TYPE_EMBED);
        attach.setFinish(0);// 同步来的默认都是没有版本冲突的
        attach.setUpdate(0);// 同步来的默认都是没有更新的
        attach.setDelete(0);
        return attach;
    }

    /**
     * Expects text like "2012-03-01T10:00:00Z". Extra text between the seconds and Z, such as
     * fractional seconds, makes the literal Z fail to match, and parse throws ParseException.
     */
    public static Date coverString2DateFormat(String utc_date) throws ParseException {
        return dateFormat.parse(utc_date);
    }
}
