/*
 * Holds one note's text, metadata, encryption fields and sync flags, and converts it to
 * ContentValues. newNote builds a blank draft with a placeholder title, empty text and current
 * timestamps. toContentValue writes the fields as they stand, while toSaveActionContentValue marks
 * the row finished and updated, clears isDelete and stamps updateTime with the current time.
 * Several getters turn null strings into empty ones, and getAttachFiles turns a null list into an
 * empty list. Every date column uses the one static dateFormat.
 */
package com.quararex.in.maiku.model;

import android.content.ContentValues;

import com.quararex.in.maiku.api.Inote;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Note implements Serializable {

	private static final long serialVersionUID = 1L;
	private long _id;
	private String rid;
	private String title;
	private String userID;
	private String content;
	private Date updateTime;
	private Date createTime;
	private String tags; // 标签
	private String abstractContent;
	private String version;
	private long cate_id;
	private String cateRid;
	private int isFinish;
	private int isUpdate;
	private int isDelete;
	private String checkSum;
	private String password;
	private String passwordHint;
	private int isEncrypted;
	private int importanceStatus;
	private List<AttachFile> attachFiles;
	private Date lastViewTime;
	private String sourceUrl;
	
	/**
	 * Shared by every Note and by both conversions; SimpleDateFormat keeps mutable state, so
	 * format calls on it should come from one thread at a time.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.CHINA);


	/**
	 * 最后一次查看的时间
	 */
	public Date getLastViewTime() {
		return lastViewTime;
	}

	public void setLastViewTime(Date lastViewTime) {
		this.lastViewTime = lastViewTime;
	}

	/**
	 * 笔记附件信息
	 */
	public List<AttachFile> getAttachFiles() {
		// When unset, this returns the shared immutable empty list, so callers must not add to the
		// result; a set list is returned as is.
		return attachFiles == null ? Collections.<AttachFile> emptyList()
				: attachFiles;
	}

	public void setAttachFiles(List<AttachFile> attachFiles) {
		this.attachFiles = attachFiles;
	}

	public int getEncrypted() {
		return isEncrypted;
	}

	public void setEncrypted(int isEncrypt) {
		this.isEncrypted = isEncrypt;
	}

	public String getPassword() {
		// A null password reads as an empty string, but neither conversion writes the password at
		// all.
		return password == null ? "" : password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPasswordHint() {
		return passwordHint == null ? "" : passwordHint;
	}

	public void setPasswordHint(String passwordHint) {
		this.passwordHint = passwordHint;
	}

	public int getFinish() {
		return isFinish;
	}

	public void setFinish(int isFinish) {
		this.isFinish = isFinish;
	}

	public int getUpdate() {
		return isUpdate;
	}

	public void setUpdate(int isUpdate) {
		this.isUpdate = isUpdate;
	}

	public int getDelete() {
		return isDelete;
	}

	public void setDelete(int isDel) {
		this.isDelete = isDel;
	}


	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long getCate_id() {
		return cate_id;
	}

	public void setCate_id(long cate_id) {
		this.cate_id = cate_id;
	}

	public long get_ID() {
		return _id;
	}

	public void set_ID(long _id) {
		this._id = _id;
	}

	public void setRid(String noteID) {
		this.rid = noteID;
	}

	public String getRid() {
		return this.rid;
	}

	public void setTitle(String Title) {
		this.title = Title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setContent(String Content) {
		this.content = Content;
	}

	public String getContent() {
		// A null content reads as an empty string here, while both conversions write the raw
		// field, so null stays null in the row.
		return content == null ? "" : content;
	}

	public void setUserID(String UserId) {
		this.userID = UserId;
	}

	public String getUserID() {
		return this.userID;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getTags() {
		return tags == null ? "" : tags;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public void setUpdateTime(Date UpdateTime) {
		this.updateTime = UpdateTime;
	}

	public Date getUpdateTime() {
		return this.updateTime;
	}

	public String getCateRid() {
		return cateRid;
	}

	public void setCateRid(String cateRid) {
		this.cateRid = cateRid;
	}

	public void setAbstractContent(String abstracts) {
		this.abstractContent = abstracts;
	}

	public String getAbstractContent() {
		return abstractContent;
	}

	public int getImportanceStatus() {
		return importanceStatus;
	}

	public void setImportanceStatus(int importance) {
		this.importanceStatus = importance;
	}
	
	


	
	

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	@Override
	public String toString() {
		// Lists every field but lastViewTime from the raw fields, so null strings show as null
		// rather than the empty strings the getters return.
		return "Note{" + "_id=" + _id + ", rid='" + rid + '\'' + ", title='"
				+ title + '\'' + ", userID='" + userID + '\'' + ", content='"
				+ content + '\'' + ", updateTime=" + updateTime
				+ ", createTime=" + createTime + ", tags='" + tags + '\''
				+ ", abstractContent='" + abstractContent + '\'' + ", version='"
				+ version + '\'' + ", cate_id=" + cate_id + ", cateRid='"
				+ cateRid + '\'' + ", isFinish=" + isFinish + ", isUpdate="
				+ isUpdate + ", isDelete=" + isDelete + ", checkSum='"
				+ checkSum + '\'' + ", password='" + password + '\''
				+ ", passwordHint='" + passwordHint + '\'' + ", isEncrypted="
				+ isEncrypted + ", importance=" + importanceStatus + ", attachFiles=" + attachFiles
				+ ", sourceUrl="+  sourceUrl+ '}';
	}

	/**
	 * updateTime and createTime must be non-null or format throws; checksum is written even when
	 * null, lastviewtime only when set, and isUpdate is not written.
	 */
	public ContentValues toContentValue() {
		ContentValues values = new ContentValues();

		values.put("uid", userID == null ? Inote
				.getUserSndaID() : userID);
		values.put("rid", rid);
		values.put("title", title);
		// isFinish is written as 0 whatever the field holds.
		values.put("isFinish", 0);
		values.put("content", content);
		values.put("tags", tags);
		values.put("cate_id", cate_id);
		values.put("version", version);
		values.put("isDelete", isDelete);
		values.put("importanceStatus",
				importanceStatus);
		values.put("updateTime",
				dateFormat.format(updateTime));
		values.put("createTime",
				dateFormat.format(createTime));
		values.put("passwordHint", passwordHint);
		values.put("encrypted", isEncrypted);
		values.put("checksum", checkSum);
		values.put("sourceUrl", sourceUrl);
		if(lastViewTime != null){
			values.put("lastviewtime", dateFormat.format(lastViewTime));
		}		
		return values;
	}

	/**
	 * Differs from toContentValue in its flags, with isFinish and isUpdate set to 1 and isDelete
	 * to 0, and it writes the current time as updateTime. checksum is left out when null, so when
	 * these values drive an update, a stored checksum is not overwritten.
	 */
	public ContentValues toSaveActionContentValue() {
		ContentValues values = new ContentValues();

		values.put("uid", userID == null ? Inote
				.getUserSndaID() : userID);
		values.put("rid", rid);
		values.put("title", title);
		values.put("isFinish", 1);
		values.put("isUpdate", 1);
		values.put("isDelete", 0);
		values.put("content", content);
		values.put("tags", tags);
		values.put("cate_id", cate_id);
		values.put("version", version);
		values.put("importanceStatus",
				importanceStatus);
		// Only the row gets the current time; the updateTime field itself is not changed.
		values.put("updateTime",
				dateFormat.format(new Date()));
		values.put("createTime",
				dateFormat.format(createTime));
		values.put("passwordHint", passwordHint);
		values.put("encrypted", isEncrypted);
		values.put("sourceUrl", sourceUrl);
		if (lastViewTime != null) {
			values.put("lastviewtime",
					dateFormat.format(lastViewTime));
		}
		if (checkSum != null) {
			values.put("checksum", checkSum);
		}
		return values;
	}

	/**
	 * A draft starts with isDelete 1, so a row written from it by toContentValue carries isDelete
	 * 1, while toSaveActionContentValue writes 0. All three timestamps are set, so both
	 * conversions can format them.
	 */
	public static Note newNote() {
		Note note = new Note();
		// Placeholder title text, kept until the caller sets a real one.
		note.setTitle("未命名标题");
		note.setDelete(1);
		note.setTags("");
		note.setContent("");
		note.setCreateTime(new Date());
		note.setUpdateTime(new Date());
		note.setLastViewTime(new Date());
		return note;
	}

}
