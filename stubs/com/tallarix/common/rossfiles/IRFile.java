package com.tallarix.common.rossfiles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the file interface of the maker's other library, which is not available here.
 * The library reads and writes files through it (the hardware ID cache, key pack files); the
 * calling program supplies the implementations.
 */
public interface IRFile {

	boolean exists();

	InputStream openRead() throws IOException;

	OutputStream openWrite() throws IOException;

	String getName();
}
