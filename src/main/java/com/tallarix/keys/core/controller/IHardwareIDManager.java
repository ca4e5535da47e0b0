/*
 * Returns this machine's hardware IDs, optionally suppressing identifier read errors.
 */
package com.tallarix.keys.core.controller;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.HardwareID;

public interface IHardwareIDManager {

	HardwareID[] getHardwareIDs(boolean ignoreHardwareIDExceptions) throws RKException;

}
