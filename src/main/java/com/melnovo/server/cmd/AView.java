/*
 * Holds one view's attributes: id, type, text, description, bounds, click, edit and checked flags,
 * and child count. A counter shared by all instances gives each new AView the next cid in
 * sequence.
 */
package com.melnovo.server.cmd;

import android.graphics.Rect;

public class AView {
	/**
	 * The next cid to hand out. It is shared by every instance and advanced by each setCid call.
	 */
	private static int cacheId;
	private String id;
	private String type;
	private String text;
	private String desc;
	/**
	 * Starts as an empty Rect, so getRect returns non-null unless setRect is given null.
	 */
	private Rect rect = new Rect();
	private int cid;
	private boolean isClick = false;
	private boolean isEdit;
	private boolean isChecked;
	private int childCount;
	public AView(){
	    // Takes the current counter value as this instance's cid, so the first AView gets 0 and
	    // the next gets 1.
	    setCid(cacheId);
	}
	public boolean isClick() {
		return isClick;
	}
	public int getChildCount() {
		return childCount;
	}
	public int getCid(){
		return cid;
	}
	public String getDesc() {
		return desc;
	}
	public String getId() {
		return id;
	}
	public Rect getRect() {
		return rect;
	}
	public String getText() {
		return text;
	}
	public String getType() {
		return type;
	}
	public boolean isChecked() {
		return isChecked;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}
	public synchronized void setCid(int cid) {
		this.cid = cid;
		// Also advances the shared counter, so an extra setCid after construction skips a number
		// for the next instance.
		cacheId++;
	}
	public void setClick(boolean isClick) {
		this.isClick = isClick;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setRect(Rect rect) {
		this.rect = rect;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setType(String type) {
		this.type = type;
	}
}
