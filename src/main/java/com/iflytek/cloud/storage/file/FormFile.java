/*
 * Holds one upload part: a form field name, a file name, and either a file path or in-memory Speex
 * bytes. getValue chooses the bytes: with fmt "spx" and speexData set it returns those bytes,
 * otherwise it reads the whole file at filePath.
 */
package com.iflytek.cloud.storage.file;

import com.iflytek.util.file.AudioFileUtil;
import com.iflytek.file.FileUtil;
import com.iflytek.util.log.Logger;

public class FormFile {
	private String name;
	private String filePath;
	private String fileName;
	private byte[] speexData;
	private String fmt;

	public void setSpeexData(byte[] speexData) {
		this.speexData = speexData;
	}

	public void setFmt(String fmt) {
		this.fmt = fmt;
	}

	public String getFmt() {
		return fmt;
	}

	public byte[] getSpeexData() {
		return speexData;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isAudiofile() {
		return AudioFileUtil.isAudioFile(filePath);
	}

	public byte[] getDefaultValue() {
		return FileUtil.readBytes(filePath);
	}

	/**
	 * On the "spx" path the debug message itself calls getDefaultValue, so the file is read even
	 * when speexData is what gets returned.
	 */
	public byte[] getValue() {
		if (getFmt() != null && getFmt().equals("spx")) {
			Logger.debug("YHJOWL", "speexData is: " + speexData + " , default is: " + getDefaultValue());
			return speexData == null ? getDefaultValue() : speexData;
		} else {
			return getDefaultValue();
		}
	}

}
