/*
 * Holds the options for a field-selection form: a JSON tree, the selected node ids and two flags.
 * It converts them to and from a string-keyed parameter map. toMap writes four keys, and
 * fillByFormShowParameter reads the same keys back, overwriting only the fields whose value is
 * present.
 */
package kd.scmc.sbs.business.common.colsAssist;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

public class SelectParams
{
	private static final String P_jsonTree = "p_jsontree";
	private static final String P_isMulti = "p_ismulti";
	private static final String P_isReturnFullName = "p_isreturnfullname";
	private static final String P_selectedNodeIds = "p_selectednodeids";

	public Map<String, String> toMap()
	{
		// Flags are written as "true" or "false". A null jsonTree or selectedNodeIds is stored as
		// a null value under its key.
		Map<String, String> param = new HashMap<>(4);
		param.put(P_jsonTree, this.jsonTree);
		param.put(P_isMulti, String.valueOf(this.isMulti));
		param.put(P_isReturnFullName, String.valueOf(this.isReturnFullName));
		param.put(P_selectedNodeIds, this.selectedNodeIds);
		return param;
	}

	public void fillByFormShowParameter(Map<String, Object> params)
	{
		Object value = params.get(P_jsonTree);
		if (value != null)
		{
			this.jsonTree = value.toString();
		}
		value = params.get(P_selectedNodeIds);
		if (value != null)
		{
			this.selectedNodeIds = value.toString();
		}
		value = params.get(P_isMulti);
		if (value != null)
		{
			// Only the exact lowercase string "true" sets the flag; "TRUE" or "1" gives false.
			this.isMulti = "true".equals(value.toString());
		}
		value = params.get(P_isReturnFullName);
		if (value != null)
		{
			this.isReturnFullName = "true".equals(value.toString());
		}
	}

	private String jsonTree;
	private boolean isMulti;
	/**
	 * Defaults to true, so a map without p_isreturnfullname keeps full names on.
	 */
	private boolean isReturnFullName = true;
	private String selectedNodeIds;

	public String getJsonTree()
	{
		return this.jsonTree;
	}
	@SdkDeprecated
	public void setJsonTree(final String jsonTree)
	{
		this.jsonTree = jsonTree;
	}

	public boolean isMulti()
	{
		return this.isMulti;
	}

	public void setMulti(final boolean isMulti)
	{
		this.isMulti = isMulti;
	}

	public boolean isReturnFullName()
	{
		return this.isReturnFullName;
	}

	public void setReturnFullName(boolean isReturnFullName)
	{
		this.isReturnFullName = isReturnFullName;
	}

	public String getSelectedNodeIds()
	{
		return this.selectedNodeIds;
	}

	public void setSelectedNodeIds(final String selectedNodeIds)
	{
		this.selectedNodeIds = selectedNodeIds;

	}

}
