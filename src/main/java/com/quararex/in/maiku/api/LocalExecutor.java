/*
 * Uploads pending local changes in three passes: categories first, then notes, then attachments.
 * Each pass reads its list from MaiKuStorageV3 and posts the items one by one through
 * MaiKuHttpApiV3. Every item is posted inside its own try block, so a failed upload is logged and
 * the remaining items and passes still run.
 */
package com.quararex.in.maiku.api;

import android.content.ContentResolver;
import android.content.Context;

import com.quararex.in.maiku.model.AttachFile;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.model.Note;

import java.text.ParseException;
import java.util.List;

public class LocalExecutor {

    private ContentResolver mResolver;

    public LocalExecutor(ContentResolver resolver) {
        super();
        mResolver = resolver;
    }

    public void execute(Context context) throws ParseException {
        //执行上传同步逻辑
        List<Category> categoryList = MaiKuStorageV3.getUpdateCategoryList(mResolver);
        // This loop catches only Exception. The note and attachment loops below also catch Error.
        for (Category c : categoryList) {
            try {
                MaiKuHttpApiV3.postCategoryRemote(mResolver, c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        List<Note> noteList = MaiKuStorageV3.getLocalUpdateNote(mResolver);

        for (Note note : noteList) {
            try {
                MaiKuHttpApiV3.postNoteRemote(note, mResolver);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error ee) {
                ee.printStackTrace();//这里捕获out of jvm，导致如果一个笔记提交异常会后续任务都无法继续
            }
        }
        List<AttachFile> attchfileList = MaiKuStorageV3.getLocalUpdateAttach(mResolver);
        for (AttachFile a : attchfileList) {
            try {
                MaiKuHttpApiV3.postAttachFile(mResolver, a);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error ee) {
                ee.printStackTrace();//这里捕获out of jvm，导致如果一个笔记提交异常会后续任务都无法继续
            }
        }
    }
}
