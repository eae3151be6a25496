package com.renlalio.common.utils.json;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

/**
 * Gson fills the fields by reflection, so the declared field types pick the adapter, not the
 * accessor types.
 */
public class SampleBean {

	
	private String name;
	private String label;
	private String value;
	/**
	 * This field is a Timestamp, so TimestampAdapter and its millisecond pattern apply, even
	 * though the getter returns Date.
	 */
	private Timestamp date;
	private boolean enabled;
	private Map attributes;
	
	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(Timestamp date) {
		// The setter takes only Timestamp, which keeps the field type matching what getDate
		// exposes.
		this.date = date;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the attributes
	 */
	public Map getAttributes() {
		return attributes;
	}

	/**
	 * @param attributes the attributes to set
	 */
	public void setAttributes(Map attributes) {
		this.attributes = attributes;
	}

	/**
	 * @return the enabled
	 */
	public boolean getEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
