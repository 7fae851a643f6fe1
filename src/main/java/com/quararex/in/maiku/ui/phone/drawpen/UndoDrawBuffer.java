/*
 * Keeps UndoDraw entries as a stack: push adds at the end and pop takes from the end, so the
 * newest draw is undone first, while removeFirst drops the oldest.
 */
package com.quararex.in.maiku.ui.phone.drawpen;

import java.util.ArrayList;

/**
 * Maintain a list of draws to allow undo of multiple levels
 */
public class UndoDrawBuffer {

	  private ArrayList<UndoDraw> mBuffer = new ArrayList<UndoDraw>();

	  public UndoDrawBuffer() {
	    // nothing to initialize
	  }
	  
	  public void addAll(ArrayList<UndoDraw> mbuff) {
		  mBuffer.addAll(mbuff);
	  }

	  public void clear() {
	    mBuffer.clear();
	  }

	  /**
	   * Returns null instead of throwing when the buffer is empty.
	   */
	  public UndoDraw pop() {
	    UndoDraw ud = null;
	    int size = mBuffer.size();
	    if (size > 0) {
	      ud = mBuffer.get(size - 1);
	      mBuffer.remove(size - 1);
	    }
	    return ud;
	  }

	  public boolean removeFirst() {
	    boolean removed = false;
	    int size = mBuffer.size();
	    if (size > 0) {
	      mBuffer.remove(0);
	      removed = true;
	    }
	    return removed;
	  }

	  public void push(UndoDraw item) {
	    mBuffer.add(item);
	  }

	  public boolean canUndo() {
	    return (mBuffer.size() > 0);
	  }

	  public int size() {
	    return mBuffer.size();
	  }

	  /**
	   * Returns the backing list itself, so changes made through it alter the buffer.
	   */
	  public ArrayList<UndoDraw> getList(){
		  return mBuffer;
	  }
	}
