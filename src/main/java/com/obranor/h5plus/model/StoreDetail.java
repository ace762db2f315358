/*
 * Serializable plain holder of six public String fields, with no methods or behaviour.
 */
package com.obranor.h5plus.model;

import java.io.Serializable;

public class StoreDetail implements Serializable {

	public String Id;
	public String Type;
	public String ImgUrl;
	public String LinkUrl;
	public String Content;
	public String Title;
}
