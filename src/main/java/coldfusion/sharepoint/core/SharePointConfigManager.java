/*
 * Holds one shared instance with three lookup tables keyed by lowercase action name, all filled
 * when the class is first initialized. SharePointManager lowercases the action and tries the base
 * table, then the search table, to pick the .asmx file for the wsdl location. Before invoking, it
 * consults the rename table for the web method name.
 */
package coldfusion.sharepoint.core;

import java.util.HashMap;
import java.util.Map;

public class SharePointConfigManager {

	/**
	 * Keys must be lowercase because callers lowercase the action before lookup. A repeated put
	 * would silently replace the earlier service name.
	 */
	private Map<String, String> baseMetaMap = new HashMap<String, String>();
	private Map<String, String> spsMetaMap = new HashMap<String, String>();
	private Map<String, String> customActionMap = new HashMap<String, String>();
	/**
	 * Created eagerly during class initialization, so the constructor has filled every map before
	 * getInstance can return it.
	 */
	private static final SharePointConfigManager INSTANCE = new SharePointConfigManager();

	public static SharePointConfigManager getInstance() {

		return INSTANCE;
	}

	/**
	 * Each populate method writes only its own map, so their order does not affect the result.
	 */
	private SharePointConfigManager() {

		// populates weservice name with deterministic actions
		populateBaseMetadata();
		// SPS weservice name
		populateSPSMetaData();
		// populates custom action name and webmethod name mapping
		populateCustomActionMap();
	}

	private void populateBaseMetadata() {

		// dws.asmx
		baseMetaMap.put("getdwsdata", "DWS.asmx");
		baseMetaMap.put("removedwsuser", "DWS.asmx");
		// With no wsdl given, this key picks DWS.asmx, and the rename table then invokes it as
		// createfolder.
		baseMetaMap.put("createdwsfolder", "DWS.asmx");
		baseMetaMap.put("deletedwsfolder", "DWS.asmx");
		baseMetaMap.put("deletedws", "DWS.asmx");
		baseMetaMap.put("renamedws", "DWS.asmx");
		baseMetaMap.put("finddwsdoc", "DWS.asmx");
		baseMetaMap.put("createdws", "DWS.asmx");
		baseMetaMap.put("cancreatedwsurl", "DWS.asmx");
		baseMetaMap.put("updatedwsdata", "DWS.asmx");

		// lists.asmx
		baseMetaMap.put("addattachment", "Lists.asmx");
		baseMetaMap.put("updatelist", "Lists.asmx");
		baseMetaMap.put("deletelist", "Lists.asmx");
		baseMetaMap.put("updatelistitems", "Lists.asmx");
		baseMetaMap.put("getattachmentcollection", "Lists.asmx");
		baseMetaMap.put("addlist", "Lists.asmx");
		baseMetaMap.put("getlist", "Lists.asmx");
		baseMetaMap.put("getlistcollection", "Lists.asmx");
		baseMetaMap.put("getlistitems", "Lists.asmx");
		baseMetaMap.put("deleteattachment", "Lists.asmx");

		// imaging.asmx
		baseMetaMap.put("rename", "Imaging.asmx");
		baseMetaMap.put("getitemsbyids", "Imaging.asmx");
		baseMetaMap.put("download", "Imaging.asmx");
		baseMetaMap.put("listpicturelibrary", "Imaging.asmx");
		baseMetaMap.put("upload", "Imaging.asmx");
		baseMetaMap.put("createnewfolder", "Imaging.asmx");
		baseMetaMap.put("delete", "Imaging.asmx");
		baseMetaMap.put("getimaginglistitems", "Imaging.asmx");

		// usergroup.asmx
		baseMetaMap.put("getusercollectionfromweb", "UserGroup.asmx");
		baseMetaMap.put("getusercollectionfromrole", "UserGroup.asmx");
		baseMetaMap.put("getgroupcollection", "UserGroup.asmx");
		baseMetaMap.put("getrolecollection", "UserGroup.asmx");
		baseMetaMap.put("addgrouptorole", "UserGroup.asmx");
		baseMetaMap.put("addusercollectiontogroup", "UserGroup.asmx");
		baseMetaMap.put("addusercollectiontorole", "UserGroup.asmx");
		baseMetaMap.put("addrole", "UserGroup.asmx");
		baseMetaMap.put("removerole", "UserGroup.asmx");
		baseMetaMap.put("addusertogroup", "UserGroup.asmx");
		baseMetaMap.put("removeuserfromgroup", "UserGroup.asmx");
		baseMetaMap.put("removeusercollectionfromgroup",
				"UserGroup.asmx");
		baseMetaMap.put("getuserinfo", "UserGroup.asmx");

		// views.asmx
		baseMetaMap.put("getview", "Views.asmx");
		baseMetaMap.put("getviewcollection", "Views.asmx");
		baseMetaMap.put("deleteview", "Views.asmx");
		baseMetaMap.put("addview", "Views.asmx");
		baseMetaMap.put("updateview", "Views.asmx");

	}

	/**
	 * Checked only after the base map misses, so a key also present in the base map would never
	 * reach here.
	 */
	private void populateSPSMetaData() {

		// Search.asmx or Spsearch.asmx
		spsMetaMap.put("query", "search.asmx");
		spsMetaMap.put("queryex", "search.asmx");
		spsMetaMap.put("registration", "search.asmx");
		spsMetaMap.put("status", "search.asmx");
	}

	private void populateCustomActionMap() {

		// Values are the web method names actually invoked. executeAction looks these keys up with
		// the action lowercased.
		customActionMap.put("createdwsfolder", "createfolder");
		customActionMap.put("deletedwsfolder", "deletefolder");
		// For example, getimaginglistitems builds its wsdl location from Imaging.asmx, then
		// invokes getlistitems.
		customActionMap.put("getimaginglistitems", "getlistitems");

	}

	/**
	 * Returns the live map rather than a copy, so any change is visible to every later lookup.
	 */
	public Map<String, String> getBaseMetaData() {

		return baseMetaMap;
	}

	public Map<String, String> getSPSMetaData() {

		return spsMetaMap;
	}

	public Map<String, String> getCustomActionMap() {

		return customActionMap;
	}
}
