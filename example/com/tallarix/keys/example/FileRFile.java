/*
 * Gives the library read and write streams on one file and reports its path as its name, so cache
 * messages name the file.
 */
package com.tallarix.keys.example;

import com.tallarix.common.rossfiles.IRFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The calling program's file: an IRFile over a java.io.File.
 */
public class FileRFile implements IRFile {
	private File file;

	public FileRFile(File file) {
		this.file = file;
	}

	public boolean exists() {
		return file.exists();
	}

	public InputStream openRead() throws IOException {
		return new FileInputStream(file);
	}

	public OutputStream openWrite() throws IOException {
		// Creates the file when absent and truncates it when present.
		return new FileOutputStream(file);
	}

	public String getName() {
		return file.getPath();
	}
}
