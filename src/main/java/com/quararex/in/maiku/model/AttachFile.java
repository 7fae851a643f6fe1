/*
 * Holds one note attachment's metadata and turns it into ContentValues rows for storage.
 * newAttachFile fills a fresh record with the current time and the attachment type, and the
 * getters and setters carry the rest, including the sync flags isFinish, isDelete and isUpdate.
 * getFile finds the local copy by probing several external-storage folders, first keyed by the
 * note's row id and then by its remote id, and keeps the first hit in the file field.
 * toContentValue and toUploadContentValue both need a non-null uploadTime, and both use
 * Inote.getUserSndaID() when userID is unset.
 */
package com.quararex.in.maiku.model;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.util.IOUtil;
import com.quararex.in.maiku.util.StringUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AttachFile {
	private long id;
	private String rid;
	private String fileName;
	private String fileDownPath;
	private double fileSize;
	private int fileType;
	private Date uploadTime;
	private String checksum;
	private File file;
	private long note_id;
	private String version;
	private int isFinish;
	private int isDelete;
	private int isUpdate;
	private String userID;
	private String noteRid;

	public static final String FILE_TYPE_ATTACHMENT_KEY = "attachment";
	/**
	 * fileType codes: 0 marks a plain attachment and 1 an embedded one; newAttachFile always
	 * assigns 0.
	 */
	public static final int FILE_TYPE_ATTACHMENT = 0;
	public static final int FILE_TYPE_EMBED = 1;

	/**
	 * 新建附件对象
	 * 
	 * @param fileName
	 *            名
	 * @param oldFile
	 *            旧附件对象
	 * @param note_id
	 *            笔记 id
	 */
	public static AttachFile newAttachFile(String fileName, File oldFile,
			long note_id) {
		// Only the name, file, time, note id and type are set; rid, fileDownPath, version,
		// checksum and the flags stay null or 0.
		AttachFile attachFile = new AttachFile();
		attachFile.setFileName(fileName);
		attachFile.setFile(oldFile);
		attachFile.setUploadTime(new Date());
		attachFile.setNote_id(note_id);
		attachFile.setFileType(FILE_TYPE_ATTACHMENT);
		return attachFile;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public int getFinish() {
		return isFinish;
	}

	public void setFinish(int finish) {
		isFinish = finish;
	}

	public int getDelete() {
		return isDelete;
	}

	public void setDelete(int delete) {
		isDelete = delete;
	}

	public int getUpdate() {
		return isUpdate;
	}

	public void setUpdate(int update) {
		isUpdate = update;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getRid() {
		return rid;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	public long getNote_id() {
		return note_id;
	}

	public void setNote_id(long note_id) {
		this.note_id = note_id;
	}

	public File getFile() {
		// Returns the held file only while it still exists on disk; otherwise it walks the folders
		// below in a fixed order and stores the first existing match in file, so later calls skip
		// the search.
		if (file != null && file.exists()) {
			return file;
		} else {
			// First probe is the temp folder keyed by file name alone, so attachments of different
			// notes with the same name resolve to the same path.
			File f = IOUtil.getExternalFile("maiku/temp/"
					+ fileName);
			if (f != null && f.exists()) {
				file = f;
				return f;
			} else {
				// Second probe is the local-file cache keyed by the numeric note_id, e.g. note_id
				// 42 and fileName a.png give maiku/cache/.localfile/42/a.png.
				f = IOUtil.getExternalFile("maiku/cache/.localfile/"
						+ note_id + "/"
						+ fileName);
				if (f != null && f.exists()) {
					file = f;
					return f;
				} else {
					try {
						// noteRid is looked up from the note's row id only when unset; a failed
						// lookup is printed and leaves noteRid null, so the rid-based paths below
						// then contain the text null.
						if (this.noteRid == null) {
							ContentResolver cr = Inote.instance
									.getContentResolver();
							noteRid = MaiKuStorageV3.getNoteRidBy_ID(note_id,
									cr);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// Third probe is the .file cache, still under note_id.
					f = IOUtil.getExternalFile("maiku/cache/.file/"
							+ note_id + "/"
							+ fileName);
					if (f != null && f.exists()) {
						file = f;
						return f;
					} else {
						// Fourth and fifth probes repeat the .localfile and .file folders, but
						// keyed by noteRid instead of note_id.
						f = IOUtil.getExternalFile("maiku/cache/.localfile/"
								+ noteRid
								+ "/" + fileName);
						if (f != null && f.exists()) {
							file = f;
							return f;
						} else {
							f = IOUtil
									.getExternalFile("maiku/cache/.file/"
											+ noteRid + "/" + fileName);
							if (f != null && f.exists()) {
								file = f;
								return f;
							} else {
								// to cacheFolder
								try {
									// Last resort: a cache name is derived from fileDownPath; if
									// an image with that name exists in .image, it is copied into
									// .localfile (under noteRid when known, else note_id), and the
									// cached image itself is returned and kept.
									String md5 = IOUtil
											.getFileNameFromCacheFolder(fileDownPath);
									if (StringUtil.hasText(md5)) {
										File cachedImage = new File(
												IOUtil.getExternalFile("maiku/cache/.image/"),
												md5);
										if (cachedImage.exists()) {
											IOUtil.copy(
													cachedImage,
													noteRid != null ? IOUtil
															.getExternalFile("maiku/cache/.localfile/"
																	+ noteRid
																	+ "/"
																	+ fileName)
															: IOUtil.getExternalFile("maiku/cache/.localfile/"
																	+ note_id
																	+ "/"
																	+ fileName));
											file = cachedImage;
											return cachedImage;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								// Reached when no probe found the file, the image cache had no
								// match, or the copy or lookup threw.
								return null;
							}
						}
					}
				}
			}
		}
	}

	public void setFile(File file) {
		this.file = file;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(Date uploadTime) {
		this.uploadTime = uploadTime;
	}

	public double getFileSize() {
		return fileSize;
	}

	public void setFileSize(double fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileDownPath() {
		return fileDownPath;
	}

	public void setFileDownPath(String fileDownPath) {
		this.fileDownPath = fileDownPath;
	}

	public String getNoteRid() {
		return noteRid;
	}

	public void setNoteRid(String noteRid) {
		this.noteRid = noteRid;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	/**
	 * Builds the row for a stored attachment; format(uploadTime) throws on a null uploadTime,
	 * which newAttachFile avoids by stamping the current time. The sync flags, checksum and id are
	 * not written.
	 */
	public ContentValues toContentValue() {
		ContentValues values = new ContentValues();
		values.put("note_id", note_id);
		values.put("rid", rid);
		values.put("filename", fileName);
		values.put("filepath", fileDownPath);
		values.put("filesize", fileSize);
		values.put("filetype", fileType);

		// Dates are stored as text in yyyy-MM-dd HH:mm:ss form on a 24-hour clock; a new formatter
		// is built on each call.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		values.put("uploadTime",
				format.format(uploadTime));
		values.put("version", version);
		// A row without an explicit owner takes its uid from Inote.getUserSndaID().
		values.put("uid",
				userID == null ? Inote.getUserSndaID() : userID);
		return values;
	}

	/**
	 * Same columns as toContentValue plus isFinish and isUpdate, for when those sync flags must be
	 * written too; isDelete is still left out.
	 */
	public ContentValues toUploadContentValue() {
		ContentValues values = new ContentValues();
		values.put("note_id", note_id);
		values.put("rid", rid);
		values.put("filename", fileName);
		values.put("filepath", fileDownPath);
		values.put("filesize", fileSize);
		values.put("filetype", fileType);
		values.put("isFinish", isFinish);
		values.put("isUpdate", isUpdate);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		values.put("uploadTime",
				format.format(uploadTime));
		values.put("version", version);
		values.put("uid",
				userID == null ? Inote.getUserSndaID() : userID);
		return values;
	}

	@Override
	public String toString() {
		// Lists every field except noteRid, and prints the file field directly without running the
		// getFile search.
		return "AttachFile{" + "id=" + id + ", rid='" + rid + '\''
				+ ", fileName='" + fileName + '\'' + ", fileDownPath='"
				+ fileDownPath + '\'' + ", fileSize=" + fileSize
				+ ", fileType=" + fileType + ", uploadTime=" + uploadTime
				+ ", checksum='" + checksum + '\'' + ", file=" + file
				+ ", note_id=" + note_id + ", version='" + version + '\''
				+ ", isFinish=" + isFinish + ", isDelete=" + isDelete
				+ ", isUpdate=" + isUpdate + ", userID='" + userID + '\'' + '}';
	}
}
