/*
 * Defines the names shared by the Maiku content provider and its database: the authority, the
 * content URIs, the MIME types and the column names. Each entity class builds its URIs by
 * appending path segments to CONTENT_URI. Its get methods read one segment back by a fixed index,
 * so a getter only fits URIs shaped like those its sibling builders produce. Collection URIs use
 * the CURSOR_DIR_BASE_TYPE MIME prefix, and single rows use CURSOR_ITEM_BASE_TYPE.
 */
package com.quararex.in.maiku.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the Maiku content provider: authority, content URIs, MIME
 * types and column names.
 */
public class MaikuContract {

    public static final String CONTENT_AUTHORITY = "com.quararex.in.maiku";

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://"
	    + CONTENT_AUTHORITY);

    private static final String PATH_SEARCH = "search";

    private static final String PATH_NOTES_FOREVER_DELETE = "foreverdeleted";
    private static final String PATH_NOTES = "notes";
    private static final String PATH_ATTACHS = "attachs";
    private static final String PATH_CATEGORYS = "categorys";
    private static final String PATH_TAGS = "tags";

    private static final String PATH_TAG = "tag";

    /**
     * The literal segment placed before a remote id in buildCategoryRidURI, giving
     * categorys/rid/{rid}.
     */
    private static final String RID = "rid";

    private static final String VERSION = "version";
    /**
     * Appended after an entity path to form each CONTENT_URI_EXP, such as notes/exp.
     */
    private static final String EXP = "exp";

    /**
     * Sync bookkeeping columns. MaikuDatabase gives the categories, notes and attachs tables all
     * of them, while the tags table gets only rid and uid.
     */
    public interface SyncColumns {

	String REMOTE_ENTITY_ID = "rid";
	/**
	 * Reuses the outer private constant, so the column name and that constant always share the
	 * value "version".
	 */
	String VERSION = MaikuContract.VERSION;

	/**
	 * The three flags are stored as INTEGER columns defaulting to 0.
	 */
	String UPDATED = "isUpdate";
	String FINISHED = "isFinish";
	String DELETED = "isDelete";

	String UID = "uid";
    }

    public interface NotesColumns {
	/** Note title. */
	String NOTE_TITLE = "title";

	/** Note updated. */
	String NOTE_UPDATETIME = "updateTime";

	/** Note createtime. */
	String NOTE_CREATETIME = "createTime";

	/** Note last view time. */
	String NOTE_LASTVIEWTIME = "lastviewtime";

	/** Note content. */
	String NOTE_CONTENT = "content";

	/** Note tags. */
	String NOTE_TAGS = "tags";

	/** Note cate id. */
	String NOTE_CATE_ID = "cate_id";

	String NOTE_SOURCEURL = "sourceUrl";

	/** Note password. */
	String NOTE_PASSWORD = "password";

	/** Note Password Hint. */
	String NOTE_PASSWORDHINT = "passwordHint";

	String NOTE_ENCRYPTED = "encrypted";

	/** Note importance status. */
	String NOTE_IMPORTANCE = "importanceStatus";

	/** Note checksum. */
	String NOTE_CHECKSUM = "checksum";
    }

    public interface AttachsColumns {
	String ATTACH_NAME = "filename";
	String ATTACH_PATH = "filepath";
	String ATTACH_SIZE = "filesize";
	String ATTACH_TYPE = "filetype";
	String ATTACH_UPLOADTIME = "uploadTime";

	String NOTE_ID = "note_id";
    }

    public interface CategorysColumns {
	String CATEGORY_NAME = "name";
	String CATEGORY_ACCESSLEVEL = "accessLevel";
	String CATEGORY_PAREND_ID = "p_id";
	String CATEGORY_NDEFAULT = "ndefault";
	String CATEGORY_NOTE_COUNT = "count";
    }

    public interface TagsColumns {
	String TAG_NAME = "name";
	String TAG_COLOR = "color";
    }

    public static class Tags implements TagsColumns, BaseColumns {
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
		+ "/vnd.maiku.tag"; // tags

	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
		+ "/vnd.maiku.tag"; // tag

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
		.appendPath(PATH_TAGS).build();

	public static final Uri CONTENT_URI_EXP = BASE_CONTENT_URI.buildUpon()
		.appendPath(PATH_TAGS).appendPath(EXP).build();

	/**
	 * Addresses one row of the tags table as tags/{tagId}; Notes.buildTagUri is a different URI
	 * that filters notes by tag.
	 */
	public static Uri buildTagUri(String tagId) {
	    return CONTENT_URI.buildUpon().appendPath(tagId).build();
	}
    }

    public static class Categorys implements CategorysColumns, BaseColumns {
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
		+ "/vnd.maiku.category"; // categorys

	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
		+ "/vnd.maiku.category"; // category

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
		.appendPath(PATH_CATEGORYS).build();
	
	public static final Uri CONTENT_URI_EXP = BASE_CONTENT_URI.buildUpon()
		.appendPath(PATH_CATEGORYS).appendPath(EXP).build();

	public static Uri buildCategoryUri(String categoryId) {
	    // A null id yields a plain copy of the collection URI instead of appending a segment.
	    return (categoryId == null) ? CONTENT_URI.buildUpon().build()
		    : CONTENT_URI.buildUpon().appendPath(categoryId).build();
	}

	/**
	 * Yields categorys/rid/{rid}; getCategoryRId reads segment 2 of this shape, so the remote id
	 * must not be null.
	 */
	public static Uri buildCategoryRidURI(String rid) {
	    return CONTENT_URI.buildUpon().appendPath(RID).appendPath(rid)
		    .build();
	}

	/**
	 * Segment 0 is "categorys" and segment 1 is the id, for URIs of the form categorys/{id}.
	 */
	public static String getCategoryId(Uri uri) {
	    return uri.getPathSegments().get(1);
	}

	public static String getCategoryRId(Uri uri) {
	    return uri.getPathSegments().get(2);
	}

    }

    public static class Notes implements NotesColumns, BaseColumns {
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
		+ "/vnd.maiku.note"; // notes

	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
		+ "/vnd.maiku.note"; // one note

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
		.appendPath(PATH_NOTES).build();
	
	public static final Uri CONTENT_URI_EXP = BASE_CONTENT_URI.buildUpon()
		.appendPath(PATH_NOTES).appendPath(EXP).build();

	/**
	 * Resolves to notes/foreverdeleted, a path under the notes collection.
	 */
	public static final Uri CONTENT_URI_FOREVER_DELETE = CONTENT_URI
		.buildUpon().appendPath(PATH_NOTES_FOREVER_DELETE).build();

	public static Uri buildNoteUri(String noteId) {
	    return CONTENT_URI.buildUpon().appendPath(noteId).build();
	}

	/**
	 * Gives notes/search/{query}; appendPath encodes the query as a single segment, so spaces or
	 * slashes stay inside segment 2, which getSearchQuery returns decoded.
	 */
	public static Uri buildSearchUri(String query) {
	    return CONTENT_URI.buildUpon().appendPath(PATH_SEARCH)
		    .appendPath(query).build();
	}

	/**
	 * Gives notes/tag/{tag}; getTag reads the tag back from segment 2.
	 */
	public static Uri buildTagUri(String tag) {
	    return CONTENT_URI.buildUpon().appendPath(PATH_TAG)
		    .appendPath(tag).build();
	}

	/**
	 * Reads segment 1, the id in both notes/{id} and notes/{id}/attachs.
	 */
	public static String getNoteId(Uri uri) {
	    return uri.getPathSegments().get(1);
	}

	public static String getSearchQuery(Uri uri) {
	    return uri.getPathSegments().get(2);
	}

	public static String getTag(Uri uri) {
	    return uri.getPathSegments().get(2);
	}
	
	/**
	 * Gives notes/{noteID}/attachs, addressing the attachments of one note through the notes path
	 * rather than Attachs.CONTENT_URI.
	 */
	public static Uri buildAttachByNoteIDUri(String noteID) {
	    return CONTENT_URI.buildUpon().appendPath(noteID)
		    .appendPath(PATH_ATTACHS).build();
	}

    }

    public static class Attachs implements AttachsColumns, BaseColumns {
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
		+ "/vnd.maiku.attach";

	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
		+ "/vnd.maiku.attach";

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
		.appendPath(PATH_ATTACHS).build();
	
	public static final Uri CONTENT_URI_EXP = BASE_CONTENT_URI.buildUpon()
		.appendPath(PATH_ATTACHS).appendPath(EXP).build();

	public static Uri buildAttachUri(String attachId) {
	    return CONTENT_URI.buildUpon().appendPath(attachId).build();
	}

	/**
	 * Segment 1 is the id in attachs/{id}.
	 */
	public static String getAttachId(Uri uri) {
	    return uri.getPathSegments().get(1);
	}
    }

}
