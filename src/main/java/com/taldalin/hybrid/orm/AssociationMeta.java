/*
 * Serializable holder of strings pairing a master table and key with a slave table and key.
 */
package com.taldalin.hybrid.orm;

import java.io.Serializable;

public class AssociationMeta implements Serializable {
	public String linkName;
	public String type;
	public String master_table;
	public String master_key;
	public String slave_table;
	public String slave_key;
	public String cascade;
}
