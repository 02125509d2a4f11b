/*
 * Serializable holder of an entity's name, id details, three string-to-string maps and an
 * AssociationMeta array.
 */
package com.taldalin.hybrid.orm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EntityMeta implements Serializable {
	public String entityName;
	public String idType;
	public String id;
	public Map<String, String> attrColMap = new HashMap<String, String>();
	public Map<String, String> colAttrMap = new HashMap<String, String>();
	public Map<String, String> attrType = new HashMap<String, String>();
	/**
	 * Left null until assigned, unlike the maps above, which each start empty.
	 */
	public AssociationMeta[] ams;
}
