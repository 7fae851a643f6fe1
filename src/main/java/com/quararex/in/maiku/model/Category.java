/*
 * Holds a note category with its local row id, remote rid, parent link and sync flags, and
 * converts it to ContentValues. The two conversions differ only in flags: toContentValue writes
 * isFinish 0, and toUpdateContentValue writes isFinish 1 and isUpdate 1. Equality and hashing use
 * only the local _id, so two categories that both still have _id 0 compare equal. toString gives
 * just the name, and toFullString shows all fields.
 */
package com.quararex.in.maiku.model;

import android.content.ContentValues;

import com.quararex.in.maiku.api.Inote;

import java.io.Serializable;

public class Category implements Serializable {

	private static final long serialVersionUID = 1L;
	private long _id;
	private String rid;
	private String name;
	private String userID;
	/**
	 * accessLevel starts at 0, but isDefault stays null until set, so a category built with the
	 * no-arg constructor writes a null ndefault.
	 */
	private Integer accessLevel = 0;
	private Integer isDefault; // 是否為默認的
	private int noteCount;
	private String version;
	private int isUpdate = 0;
	private int isDelete = 0;
	private int isFinish = 0;
	private long _pid = 0; // 父id

	private boolean isGroupName = false; // 是否為組名
	private String pCategory_rid; // 父rid
	private boolean isSelected = false; // 是否被選中

	public Category() {
	}

	/**
	 * _id and _pid stay 0, so equals treats every category built this way as the same one until
	 * set_ID is called.
	 */
	public Category(String rid, String name, int accessLevel, int isDefault,
			int noteCount) {
		this.rid = rid;
		this.name = name;
		this.accessLevel = accessLevel;
		this.isDefault = isDefault;
		this.noteCount = noteCount;
	}

	public String getpCategory_rid() {
		return pCategory_rid;
	}

	public void setpCategory_rid(String pCategory_rid) {
		this.pCategory_rid = pCategory_rid;
	}

	public Integer getDefault() {
		return isDefault;
	}

	public void setDefault(Integer aDefault) {
		isDefault = aDefault;
	}

	public long get_pid() {
		return _pid;
	}

	public void set_pid(long parentId) {
		this._pid = parentId;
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

	public int getFinish() {
		return isFinish;
	}

	public void setFinish(int isFinish) {
		this.isFinish = isFinish;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long get_ID() {
		return _id;
	}

	public void set_ID(long _id) {
		this._id = _id;
	}

	public String getRid() {
		return rid;
	}

	public void setRid(String NoteCategoryID) {
		this.rid = NoteCategoryID;
	}

	public String getName() {
		return name;
	}

	public void setName(String Name) {
		this.name = Name;
	}

	public boolean getIsGroupName() {
		return isGroupName;
	}

	public void setIsGroupName(boolean isGroupName) {
		this.isGroupName = isGroupName;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String UserId) {
		this.userID = UserId;
	}

	public Integer getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(Integer AccessLevel) {
		this.accessLevel = AccessLevel;
	}

	public int getNoteCount() {
		return noteCount;
	}

	public void setNoteCount(int NoteCount) {
		this.noteCount = NoteCount;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
	}

	@Override
	public String toString() {
		// Both branches return the name, so child and top-level categories print alike, and a null
		// name prints as null.
		if (_pid != 0) {
			return name;
		} else {
			return name;
		}
	}

	/**
	 * uid falls back to Inote.getUserSndaID(); isUpdate and isDelete are not written, and
	 * noteCount, isGroupName, isSelected and pCategory_rid never reach the row.
	 */
	public ContentValues toContentValue() {
		ContentValues values = new ContentValues();
		values.put("uid", userID == null ? Inote
				.getUserSndaID() : userID);
		values.put("name", name);
		values.put("accessLevel", accessLevel);
		values.put("isFinish", 0);
		values.put("ndefault", isDefault);
		values.put("rid", rid);
		values.put("version", version);
		values.put("p_id", _pid);
		return values;
	}

	/**
	 * Same columns as toContentValue, but it marks the row finished and updated regardless of the
	 * fields' current values.
	 */
	public ContentValues toUpdateContentValue() {
		ContentValues values = new ContentValues();
		values.put("uid", userID == null ? Inote
				.getUserSndaID() : userID);
		values.put("name", name);
		values.put("accessLevel", accessLevel);
		values.put("isFinish", 1);
		values.put("isUpdate", 1);
		values.put("ndefault", isDefault);
		values.put("rid", rid);
		values.put("version", version);
		values.put("p_id", _pid);
		return values;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Category category = (Category) o;

		// Only _id is compared; rid, name and every other field are ignored.
		if (get_ID() != category.get_ID()) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR of its high and low halves, e.g. _id 5 gives 5,
		// so equal ids always give equal hashes.
		return (int) (get_ID() ^ (get_ID() >>> 32));
	}

	public String toFullString() {
		// Shows every field; pCategory_rid appears under the label category_rid.
		return "Category{" + "_id=" + _id + ", rid='" + rid + '\''
				+ ", name='" + name + '\'' + ", userID='" + userID + '\''
				+ ", accessLevel=" + accessLevel + ", isDefault=" + isDefault
				+ ", noteCount=" + noteCount + ", version='" + version + '\''
				+ ", isUpdate=" + isUpdate + ", isDelete=" + isDelete
				+ ", isFinish=" + isFinish + ", _pid=" + _pid
				+ ", category_rid='" + pCategory_rid + '\'' + ", isSelected="
				+ isSelected + ", isGroupName=" + isGroupName + '}';
	}
}
