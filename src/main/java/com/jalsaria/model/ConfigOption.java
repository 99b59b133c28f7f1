package com.jalsaria.model;

/** One row of the DVR's menu-config table (see DVRConfig.parsingCoinfigHTML). */
public class ConfigOption {
	public String name, value, items, type, unit, langName1, langItem1;
	public short level;
	public int itemsCount;
	public long min, max;
	public short delta;
	public short enable;
	public String[] valueArray, itemsArray;

	/** value and items are "," separated lists; itemsArray is indexed by the option's value, so it holds at least max+1 slots */
	public void parseOption() {
		// A limit of -1 keeps trailing empty entries, so "a,," gives ["a", "", ""]. A null value
		// gives [""].
		valueArray = (value == null ? "" : value).split(",", -1);
		String[] labels = items == null || items.length() == 0 ? new String[0] : items.split(",", -1);
		// For example, items "Off,On" with max 4 gives 5 slots, and slots 2 to 4 are null. When
		// max is below the label count, the labels' length is used.
		itemsArray = new String[(int) Math.max(labels.length, max + 1)];
		System.arraycopy(labels, 0, itemsArray, 0, labels.length);
	}
}
