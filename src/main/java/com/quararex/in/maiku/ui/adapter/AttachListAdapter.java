/*
 * Shows a note's attachments, each with a file-type icon, name, size in kilobytes and a marker for
 * files present on the device. In edit mode (isEdit, true by default) getItem swaps a rendered
 * image attachment for the source attachment of the same note. getView then maps that source name
 * back to the image name for display, so the list shows image names while its items carry the
 * source files. The icon comes from the displayed name's extension through two parallel tables.
 */
package com.quararex.in.maiku.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.AttachFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 封装attach文件列表显示
 */
public class AttachListAdapter extends BaseAdapter {
	/**
	 * Replaced wholesale by setAttachFileList; getAttachFileList returns this same list object.
	 */
	private List<AttachFile> attachFileList = new ArrayList<AttachFile>();
	/**
	 * Public flag read on every getItem and getView call, so a change takes effect on the next
	 * redraw.
	 */
	public boolean isEdit = true;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Index-aligned with iconKey: both hold 36 entries, and the icon at index i is used for the
	 * extension at index i.
	 */
	private static final int[] iconValue = new int[] { R.drawable.fi_eps,
			R.drawable.fi_css, R.drawable.fi_avi, R.drawable.fi_bmp,
			R.drawable.fi_css, R.drawable.fi_docx, R.drawable.fi_docx,
			R.drawable.fi_ini, R.drawable.fi_fla, R.drawable.fi_gif,
			R.drawable.fi_html, R.drawable.fi_jpeg, R.drawable.fi_css,
			R.drawable.fi_css, R.drawable.fi_wav, R.drawable.fi_mov,
			R.drawable.fi_mp3, R.drawable.fi_wav, R.drawable.fi_mpeg,
			R.drawable.fi_wav, R.drawable.fi_pdf, R.drawable.fi_css,
			R.drawable.fi_png, R.drawable.fi_pptx, R.drawable.fi_psd,
			R.drawable.fi_wav, R.drawable.fi_rar, R.drawable.fi_fla,
			R.drawable.fi_tiff, R.drawable.fi_readme, R.drawable.fi_vsd,
			R.drawable.fi_wav, R.drawable.fi_wma, R.drawable.fi_xlsx,
			R.drawable.fi_zip, R.drawable.fi_text }; // 插入附件的类型icon
	private static final String[] iconKey = new String[] { "ai", "asp", "avi",
			"bmp", "css", "doc", "docx", "exe", "fla", "gif", "html", "jpg",
			"js", "jsp", "mid", "mov", "mp3", "mp4", "mpeg", "mpg", "pdf",
			"php", "png", "ppt", "psd", "ram", "rar", "swf", "tiff", "txt",
			"vsd", "wav", "wma", "xls", "zip", "generic" };

	public AttachListAdapter(Context c) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return attachFileList.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end are clamped to the last item.
		if (position >= attachFileList.size()) {
			position = attachFileList.size() - 1;
		}
		AttachFile att = attachFileList.get(position);

		// 如果是编辑，则把原图片换成 pen 或者 scrawl,hw attach文件
		if (!isEdit) {
			return att;
		}
		String filename = att.getFileName();
		AttachFile resultAtt = null;
		// Example: "pen_1.png" loses its last four characters and becomes "pen_1.pen", which is
		// looked up among the same note's attachments; if no such attachment exists the image
		// entry is returned unchanged.
		if (filename.startsWith("pen_") && filename.endsWith("png")) {
			filename = filename.substring(0, filename.length() - 4) + ".pen";
			resultAtt = MaiKuStorageV3.getAttachByNote_idAndName(
					filename, att.getNote_id(), mContext.getContentResolver());
			if (resultAtt != null) {
				att = resultAtt;
			}
		} else if (filename.startsWith("scrawl_") && filename.endsWith("jpg")) {
			filename = filename.substring(0, filename.length() - 4)
					+ ".scrawl";
			resultAtt = MaiKuStorageV3.getAttachByNote_idAndName(
					filename, att.getNote_id(), mContext.getContentResolver());
			if (resultAtt != null) {
				att = resultAtt;
			}
		} else if (filename.startsWith("hw_") && filename.endsWith("jpg")) {
			filename = filename.substring(0, filename.length() - 4) + ".hw";
			resultAtt = MaiKuStorageV3.getAttachByNote_idAndName(
					filename, att.getNote_id(), mContext.getContentResolver());
			if (resultAtt != null) {
				att = resultAtt;
			}
		}
		return att;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<AttachFile> getAttachFileList() {
		return attachFileList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 返回每一项的显示
		AttachFile att = (AttachFile) getItem(position);
		AttachItem attachItem = null;
		if (convertView == null) {
			// A new row stores its holder as the view tag, and recycled rows reuse it below.
			convertView = mInflater.inflate(R.layout.list_item_attach, null);
			attachItem = new AttachItem();
			attachItem.title = (TextView) convertView
					.findViewById(R.id.attach_title);
			attachItem.size = (TextView) convertView
					.findViewById(R.id.attach_size);
			attachItem.cacheIcon = convertView
					.findViewById(R.id.list_select_icon);
			attachItem.icon = (ImageView) convertView
					.findViewById(R.id.attach_icon);
			convertView.setTag(attachItem);
		} 
		else {
			attachItem = (AttachItem) convertView.getTag();
		}
		
		String fileName = att.getFileName();
		File file = att.getFile();
		
		// The cached marker shows only when the attachment has a local file that exists.
		attachItem.cacheIcon.setVisibility(file != null && file.exists() ? View.VISIBLE : View.GONE);
		
		// 如果是编辑，则把 pen 或者 scrawl,hw 替换为png或大图。
		if (isEdit) {
			// Reverses the mapping done in getItem for the title and icon: "pen_1.pen" shows as
			// "pen_1.png", and "hw_3.hw" and "scrawl_2.scrawl" show as ".jpg" names.
			if (fileName != null && fileName.startsWith("pen")
					&& fileName.endsWith(".pen")) {
				String newbody = fileName.substring(0, fileName.length() - 4);
				fileName = newbody + ".png";
			} else if (fileName != null && fileName.startsWith("hw_")
					&& fileName.endsWith(".hw")) {
				String newbody = fileName.substring(0, fileName.length() - 3);
				fileName = newbody + ".jpg";
			} else if (fileName != null && fileName.startsWith("scrawl_")
					&& fileName.endsWith(".scrawl")) {
				String newbody = fileName.substring(0, fileName.length() - 7);
				fileName = newbody + ".jpg";
			}
		}

		attachItem.title.setText(fileName);
		// The cast applies to the byte size before the integer division, so 2560 bytes shows as
		// "2k" and anything under 1024 bytes as "0k".
		attachItem.size.setText(String.valueOf((int) att.getFileSize() / (1024))
				+ "k");
		if (fileName != null) {
			int index = fileName.lastIndexOf(".");
			String type = "";
			// A name without a dot or ending in a dot leaves type empty, which matches no key and
			// falls back to the text icon.
			if (index != -1 && index != fileName.length() - 1) {
				type = fileName.substring(index + 1);
			}
			if (type != null) {
				attachItem.icon.setImageResource(getIcon(type));
			}
		}
		return convertView;
	}

	public void setAttachFileList(List<AttachFile> attachFileList) {
		this.attachFileList = attachFileList;
		notifyDataSetChanged();
	}

	private String checkType(String type) {
		for (String key : iconKey) {
			if (type.endsWith(key)) {
				return key;
			}
		}
		return "generic";
	}

	/**
	 * Holds the child views of one row so a recycled row is rebound without repeated findViewById
	 * calls.
	 */
	static class AttachItem {
		ImageView icon;
		TextView title;
		TextView size;
		View cacheIcon;
	}

	/**
	 * Maps an extension to an icon resource; the match is case-insensitive, so "JPG" and "jpg"
	 * both give the entry at index 11, and an unknown extension gives fi_text.
	 */
	public int getIcon(String type) {
		int indexInKey = getIndexInKey(type);
		if (indexInKey == -1)
			return R.drawable.fi_text;
		return iconValue[indexInKey];
	}

	private static int getIndexInKey(String key) {
		for (int i = 0; i < iconKey.length; i++) {
			if (key.equalsIgnoreCase(iconKey[i]))
				return i;
		}
		return -1;
	}
}
