/*
 * Holds one menu entry for access checks: a name, the access mode granted for it and the menu
 * link, which defaults to empty so new entries render as plain text.
 */
package at.gibraltar.webadmin.base.access;

/**
 * A module, sub-module or section together with the access mode ("w", "r", "a") granted for it and
 * the link the menu shows for it. An empty link leaves the name as plain text.
 */
public class AccessInfo {
	private String name = null;
	private String accessMode = null;
	private String link = "";

	public AccessInfo() {
	}

	public AccessInfo(String name, String accessMode) {
		this.name = name;
		this.accessMode = accessMode;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAccessMode() {
		return accessMode;
	}
	public void setAccessMode(String accessMode) {
		this.accessMode = accessMode;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
}
