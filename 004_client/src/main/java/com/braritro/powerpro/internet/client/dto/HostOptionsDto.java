/*
 * Holds one named host option with a string value and an optional linked device id. Each setter
 * marks the DTO modified through the base class, and each of the three constructors leaves the
 * modified state differently.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.base.IntegerIdDTO;

public class HostOptionsDto extends IntegerIdDTO {

    private static final String EMPTY_STR = "";
    private String name;
    private String value;
    private Integer linkedToDeviceId;

    public HostOptionsDto() {
        // The name and value start as empty strings, not null, and the modified state is not
        // touched.
        this.name = EMPTY_STR;
        this.value = EMPTY_STR;
    }

    public HostOptionsDto(String name, String value) {
        this.name = name;
        this.value = value;
        // An option built from a name and a value starts unmodified.
        resetModified();
    }

    public HostOptionsDto(String name, String value, Integer deviceId) {
        this.name = name;
        this.value = value;
        this.linkedToDeviceId = deviceId;
        // An option built with a device id starts marked modified.
        setModified();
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
        setModified(this.name, name);
        this.name = name;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the linkedToDeviceId
     */
    public Integer getLinkedToDeviceId() {
        return linkedToDeviceId;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        setModified(this.value, value);
        this.value = value;
    }

    /**
     * @param linkedToDeviceId the linkedToDeviceId to set
     */
    public void setLinkedToDeviceId(Integer linkedToDeviceId) {
        setModified(this.linkedToDeviceId, linkedToDeviceId);
        this.linkedToDeviceId = linkedToDeviceId;
    }

    public String toString() {
        String returnString = EMPTY_STR;
        returnString += name;
        returnString += (", " + value);


        return returnString;
    }
}
