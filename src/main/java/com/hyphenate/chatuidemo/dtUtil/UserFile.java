/*
 * Plain data holder with a getter and a setter for each field and no logic of its own. The boxed
 * Long and Boolean fields read back as null when never set, so callers that unbox them have to
 * check first.
 */
package com.hyphenate.chatuidemo.dtUtil;

/**
 * 下载资源: one row of the userfile table (SourseDao), the file a page added for download.
 */
public class UserFile {
	private String id;
	private String name;
	private String remark;
	/**
	 * Boxed like downlength, systemtime and filetype: an unset value is null, not 0.
	 */
	private Long filelength;
	private Long downlength;
	/**
	 * Boxed, so an unset value reads back as null rather than false.
	 */
	private Boolean isover;
	private String fileurl;
	private String imageurl;
	private String fileid;
	private String filetitle;
	private String userid;
	private Long systemtime;
	private Long filetype;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Long getFilelength() {
		return filelength;
	}

	public void setFilelength(Long filelength) {
		this.filelength = filelength;
	}

	public Long getDownlength() {
		return downlength;
	}

	public void setDownlength(Long downlength) {
		this.downlength = downlength;
	}

	public Boolean getIsover() {
		return isover;
	}

	public void setIsover(Boolean isover) {
		this.isover = isover;
	}

	public String getFileurl() {
		return fileurl;
	}

	public void setFileurl(String fileurl) {
		this.fileurl = fileurl;
	}

	public String getImageurl() {
		return imageurl;
	}

	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public String getFiletitle() {
		return filetitle;
	}

	public void setFiletitle(String filetitle) {
		this.filetitle = filetitle;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public Long getSystemtime() {
		return systemtime;
	}

	public void setSystemtime(Long systemtime) {
		this.systemtime = systemtime;
	}

	public Long getFiletype() {
		return filetype;
	}

	public void setFiletype(Long filetype) {
		this.filetype = filetype;
	}
}
