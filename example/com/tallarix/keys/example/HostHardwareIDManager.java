/*
 * Answers every call with one hardware ID built from the UTF-8 bytes of the local host name, so
 * renaming the machine changes the ID.
 */
package com.tallarix.keys.example;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.IHardwareIDManager;
import com.tallarix.keys.core.model.HardwareID;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The calling program's hardware IDs: one, made from this machine's host name.
 */
public class HostHardwareIDManager implements IHardwareIDManager {

	public HardwareID[] getHardwareIDs(boolean ignoreHardwareIDExceptions) throws RKException {
		try {
			// A failed host lookup becomes an RKException whatever ignoreHardwareIDExceptions
			// says.
			byte[] hostBytes = InetAddress.getLocalHost().getHostName().getBytes("UTF-8");
			return new HardwareID[] { new HardwareID(hostBytes, false) };
		} catch (UnknownHostException e) {
			throw new RKException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RKException(e);
		}
	}
}
