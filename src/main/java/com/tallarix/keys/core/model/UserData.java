/*
 * Declares an empty model class with no fields or methods.
 */
package com.tallarix.keys.core.model;

public class UserData {

}
