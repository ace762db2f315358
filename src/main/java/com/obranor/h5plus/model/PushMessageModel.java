package com.obranor.h5plus.model;

/**
 * A push payload: cmd picks the screen to open, act is its target.
 */
public class PushMessageModel {

	private String act;
	private String cmd;
	private String content;
	private String title;

	public String getAct() {
		return act;
	}

	public void setAct(String act) {
		this.act = act;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
