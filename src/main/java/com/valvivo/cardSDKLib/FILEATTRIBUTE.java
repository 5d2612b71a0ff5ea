/*
 * Carries a file's name, size and read and write rights next to the code, tips and data inherited
 * from STRUCRESULT; the accessors only read and assign.
 */
package com.valvivo.cardSDKLib;

/**
 * 文件属性定义
 */
public class FILEATTRIBUTE extends STRUCRESULT{
	String	FileName;		
	long		FileSize;		
	long		ReadRights;	
	long		WriteRights;	
	public String getFileName(){
		return FileName;
	}
	public long getFileSize(){
		return FileSize;
	}
	public long getReadRights(){
		return ReadRights;
	}
	public long getWriteRights(){
		return WriteRights;
	}
	public void setFileName(String fileName){
		FileName = fileName;
	}
	public void setFileSize(long fileSize){
		FileSize = fileSize;
	}
	public void setReadRights(long readRights){
		ReadRights = readRights;
	}
	public void setWriteRights(long writeRights){
		WriteRights = writeRights;
	}

	
}
