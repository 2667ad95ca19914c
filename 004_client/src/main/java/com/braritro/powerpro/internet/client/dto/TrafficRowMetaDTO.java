/*
 * Extends the traffic limit metadata with the identifier of the row it applies to. The identifier
 * goes through setModified like the parent's fields, and toString nests the parent's bracketed
 * text inside its own brackets.
 */
package com.braritro.powerpro.internet.client.dto;

public class TrafficRowMetaDTO extends TrafficMetaDTO {

    private String rowIdentifier;

    public String getRowIdentifier() {
        return rowIdentifier;
    }

    public void setRowIdentifier(String rowIdentifier) {
        setModified(this.rowIdentifier, rowIdentifier);
        this.rowIdentifier = rowIdentifier;
    }

    public String toString() {
        StringBuffer returnStringBuffer = new StringBuffer(32 * 9);
        returnStringBuffer.append("[");
        returnStringBuffer.append(super.toString());
        returnStringBuffer.append("rowIdentifier:").append(rowIdentifier);
        returnStringBuffer.append("]");
        return returnStringBuffer.toString();
    }

}
