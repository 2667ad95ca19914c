/*
 * Holds one SNMP value read at an OID index, plus references to a MIB object and a linked network
 * device. Plain fields change through setters that report changes with setModified. The two
 * references are stored as Integer ids under property keys and can be resolved to DTOs on request.
 * getFullOID builds the complete OID from the MIB object's OID and the index.
 */
package com.braritro.powerpro.internet.client.dto;

import com.braritro.framework.client.base.IntegerIdDTO;
import com.braritro.framework.client.exception.DTOFindException;
import com.braritro.powerpro.network.client.dto.NetworkDeviceDto;

public class SNMPValueDTO extends IntegerIdDTO {
    private String value;
    private String oidIndex;
    private String mibObjectIdString;
    private String Syntax;


    private static final String MIB_OBJECT = "mibObject";
    private static final String LINKED_DEVICE = "LINKED_DEVICE";

    public SNMPValueDTO() {
        // The same key holds the Integer id read by getMibObjectId and the InetMibobjecttreeDTO
        // returned by getMIBObject.
        registerProperty(InetMibobjecttreeDTO.class, MIB_OBJECT, false);
        registerProperty(NetworkDeviceDto.class, LINKED_DEVICE, false);
    }


    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // The old value must be passed before the field is overwritten; assigning first would hand
        // setModified two equal values.
        setModified(this.value, value);
        this.value = value;
    }

    public InetMibobjecttreeDTO getMIBObject() throws DTOFindException {
        return (InetMibobjecttreeDTO) getPropertyValue(MIB_OBJECT);
    }

    public String getOidIndex() {
        return oidIndex;
    }

    public Integer getLinkedToDevice() {
        return (Integer) getObjectValue(LINKED_DEVICE);

    }

    public Integer getMibObjectId() {
        return (Integer) getObjectValue(MIB_OBJECT);

    }

    public String getMibObjectIdString() {
        return mibObjectIdString;
    }

    public String getSyntax() {
        return Syntax;
    }

    public void setOidIndex(String oidIndex) {
        setModified(this.oidIndex, oidIndex);
        this.oidIndex = oidIndex;
    }

    public void setLinkedToDevice(Integer linkedToDevice) {
        putObjectValue(LINKED_DEVICE, linkedToDevice);

    }

    public void setMibObjectId(Integer mibObjectId) {
        putObjectValue(MIB_OBJECT, mibObjectId);

    }

    public void setMibObjectIdString(String mibObjectIdString) {
        setModified(this.mibObjectIdString, mibObjectIdString);

        this.mibObjectIdString = mibObjectIdString;
    }

    public void setSyntax(String Syntax) {
        setModified(this.Syntax, Syntax);
        this.Syntax = Syntax;
    }

    /**
     * Takes the base OID from the referenced MIB object when its id is set, otherwise from
     * mibObjectIdString. A dot is added unless the base already ends with one, then oidIndex is
     * appended. For example, base "1.3.6.1.2.1.2.2.1.10" and index "3" give
     * "1.3.6.1.2.1.2.2.1.10.3", and a base already ending in "10." gives the same result.
     */
    public String getFullOID() throws DTOFindException {
        String s = null;
        if (getMibObjectId() != null)
            s = getMIBObject().getOidstr();
        else
            s = mibObjectIdString;

        if (!s.endsWith("."))
            s += ".";

        return s + oidIndex;
    }

    @Override
    public String toString() {

        return oidIndex + ", " + value;
    }
}
